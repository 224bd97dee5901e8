/*
 * Copies the Instagram, Twitter and Facebook visibility flags onto the fragment's adapter fields
 * in one call.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

internal fun HomeFragment.updateSnsVisibility(
    instagramVisibility: Boolean,
    twitterVisibility: Boolean,
    facebookVisibility: Boolean
) {
    adapter.snsInstagramVisible = instagramVisibility
    adapter.snsTwitterVisible = twitterVisibility
    adapter.snsFacebookVisible = facebookVisibility
}
