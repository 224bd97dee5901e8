// Stand-in for the marketing SDK's entry point (com.braze.Braze): records events and user
// attributes in memory and delivers the content cards a run or test hands to it.
package com.braze

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.braze.events.ContentCardsUpdatedEvent
import com.braze.events.IEventSubscriber
import com.braze.models.cards.Card
import com.braze.models.outgoing.BrazeProperties
import java.util.concurrent.CopyOnWriteArrayList

class Braze private constructor() {

    /** 現在のユーザー(changeUser で切り替わる) */
    var currentUser: BrazeUser? = BrazeUser(null)
        private set

    /** 記録されたカスタムイベント(テスト確認用) */
    val loggedCustomEvents: MutableList<Pair<String, BrazeProperties?>> = CopyOnWriteArrayList()

    private val contentCards = CopyOnWriteArrayList<Card>()
    private val contentCardsSubscribers = CopyOnWriteArrayList<IEventSubscriber<ContentCardsUpdatedEvent>>()

    fun changeUser(userId: String?) {
        if (userId == null || userId == currentUser?.userId) return
        currentUser = BrazeUser(userId)
    }

    /**
     * Only logs here, while the SDK's call sends the queued analytics data to its server at once.
     */
    fun requestImmediateDataFlush() {
        Log.d(TAG, "requestImmediateDataFlush")
    }

    @JvmOverloads
    fun logCustomEvent(eventName: String?, properties: BrazeProperties? = null) {
        if (eventName == null) return
        Log.d(TAG, "logCustomEvent: $eventName ${properties?.properties ?: ""}")
        loggedCustomEvents.add(eventName to properties)
    }

    /** キャッシュ済みのカードがあれば、登録直後にもメインスレッドで届ける */
    fun subscribeToContentCardsUpdates(subscriber: IEventSubscriber<ContentCardsUpdatedEvent>) {
        contentCardsSubscribers.add(subscriber)
        if (contentCards.isNotEmpty()) {
            val event = ContentCardsUpdatedEvent(contentCards.toList())
            Handler(Looper.getMainLooper()).post { if (contentCardsSubscribers.contains(subscriber)) subscriber.trigger(event) }
        }
    }

    fun <T> removeSingleSubscription(subscriber: IEventSubscriber<T>?, eventClass: Class<T>) {
        if (subscriber == null) return
        if (eventClass == ContentCardsUpdatedEvent::class.java) contentCardsSubscribers.removeIf { it === subscriber }
    }

    /** サーバーとの同期の代わりに、手元のカードで更新イベントを届ける */
    fun requestContentCardsRefresh() {
        deliverContentCards()
    }

    val cachedContentCards: List<Card>?
        get() = contentCards.toList()

    /** テスト・実行用: サーバーから届いたものとしてカードを加え、購読者に届ける */
    fun addContentCardsForTest(cards: List<Card>) {
        contentCards.addAll(cards)
        deliverContentCards()
    }

    private fun deliverContentCards() {
        val event = ContentCardsUpdatedEvent(contentCards.toList())
        Handler(Looper.getMainLooper()).post { contentCardsSubscribers.forEach { it.trigger(event) } }
    }

    companion object {
        private const val TAG = "Braze"
        private var instance: Braze? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Braze = instance ?: Braze().also { instance = it }

        /** テスト用: 状態(カード・イベント・ユーザー・アプリ内メッセージ)を捨てる */
        @JvmStatic
        @Synchronized
        fun resetForTest() {
            instance = null
            com.braze.ui.inappmessage.BrazeInAppMessageManager.resetForTest()
        }
    }
}
