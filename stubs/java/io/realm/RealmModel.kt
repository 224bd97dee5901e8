// Stand-in for the Realm model marker interface (io.realm.RealmModel).
package io.realm

interface RealmModel
