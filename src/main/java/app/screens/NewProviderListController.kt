package app.screens

/**
 * The newer provider list screen: provider cards as in the provider list.
 */
class NewProviderListController : ProviderListController() {

    /**
     * The companion object is empty; everything this screen does is inherited from
     * ProviderListController.
     */
    companion object
}
