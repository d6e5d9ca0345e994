package app.billing;

/**
 * Screen navigation requests; only showPage takes an argument, the page identifier.
 */
public interface NavigationController
{
	void showHome();
	void showPage(String pageId);
	void showSettings();
	void showMenu();
	void showBack();
}
