// Stand-in for the Realm not-null annotation (io.realm.annotations.Required).
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Required
