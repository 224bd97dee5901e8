package jp.zenvolix.aeon_okaimono.action

/**
 * 会員情報が更新されたことを通知するアクション。データは持たない。
 */
class MemberInfoChangedAction
