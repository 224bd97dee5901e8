// Stand-in for the Realm model base class (io.realm.RealmObject).
package io.realm

abstract class RealmObject : RealmModel
