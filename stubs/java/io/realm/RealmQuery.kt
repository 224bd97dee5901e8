// Stand-in for a Realm query (io.realm.RealmQuery) over the rows the stand-in Realm read.
package io.realm

class RealmQuery<E : RealmModel> internal constructor(private val rows: List<E>) {

    fun findAll(): RealmResults<E> = RealmResults(rows)

    fun findFirst(): E? = rows.firstOrNull()
}
