// Stand-in for Realm query results (io.realm.RealmResults).
package io.realm

class RealmResults<E : RealmModel> internal constructor(private val rows: List<E>) : AbstractList<E>() {

    override val size: Int
        get() = rows.size

    override fun get(index: Int): E = rows[index]
}
