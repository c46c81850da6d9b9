/*
 * On process start, hands the application context to DomainManager.init once.
 */
package shop.flowerclub99.app

import android.app.Application

/**
 * The app's start: restores the stored domain and list before any screen opens.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        DomainManager.init(this)
    }
}
