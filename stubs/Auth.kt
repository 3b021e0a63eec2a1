// Stand-in for the app's sign-in and store service, which is not rebuilt here. No store is
// reachable, so the user owns no products; nothing sets a purchase.
package com.altero.pugpigbolt

class Auth {
    fun storeRefreshProducts() {
        App.getLog().d("Auth: no store is reachable; the user owns no products")
    }
}
