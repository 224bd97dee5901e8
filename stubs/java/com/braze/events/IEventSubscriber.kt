// Stand-in for the marketing SDK's event subscriber interface (com.braze.events.IEventSubscriber).
package com.braze.events

fun interface IEventSubscriber<T> {
    fun trigger(message: T)
}
