package jp.zenvolix.aeon_okaimono.app.activity

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * レシートのバーコード読み取り画面。BarcodeFragment が IntentIntegrator.setCaptureActivity で指定する。
 */
class BarcodeScannerActivity : CaptureActivity()
