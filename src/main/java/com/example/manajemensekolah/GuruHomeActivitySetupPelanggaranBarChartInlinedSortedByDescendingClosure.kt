package com.example.manajemensekolah

import kotlin.comparisons.compareValues

// Orders PelanggaranKelasData by jumlah, highest first
class GuruHomeActivitySetupPelanggaranBarChartInlinedSortedByDescendingClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as PelanggaranKelasData).jumlah, (a as PelanggaranKelasData).jumlah)
}
