package jp.zenvolix.aeon_okaimono.app.fragment

internal fun HomeFragment.updateSnsVisibility(
    instagramVisibility: Boolean,
    twitterVisibility: Boolean,
    facebookVisibility: Boolean
) {
    // Each flag is applied on its own, so any mix of SNS buttons can show.
    adapter.setSnsInstagramVisible(instagramVisibility)
    adapter.setSnsTwitterVisible(twitterVisibility)
    adapter.setSnsFacebookVisible(facebookVisibility)
}
