package com.example.manajemensekolah

// Orders PelanggaranKelasData by jumlah, highest first
class JumlahTerbanyakComparator : Comparator<PelanggaranKelasData> {
    /**
     * Swapping a and b gives descending order. Equal jumlah values return 0.
     */
    override fun compare(a: PelanggaranKelasData, b: PelanggaranKelasData): Int =
        compareValues(b.jumlah, a.jumlah)
}
