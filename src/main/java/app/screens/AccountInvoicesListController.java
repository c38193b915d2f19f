package app.screens;

/**
 * The member's invoices: the list screen with the server's rows; a row runs its action (opening the
 * invoice).
 */
public final class AccountInvoicesListController extends RowListScreen {
}
