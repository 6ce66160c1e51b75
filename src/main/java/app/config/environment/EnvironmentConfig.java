/*
 * Holds one environment's connection settings for the main, inventory, intouch, protect pay, auth
 * v2 and esuite services as plain fields, which subclasses set in initialize and callers read
 * through getters. Nothing is validated when stored; getters return exactly what was set, or null
 * or 0 before that. The public-site getters derive scheme, host, port and path by parsing the
 * esuite base URL with OkHttp on every call, so they follow the latest setEsuiteBaseUrl.
 * Subclasses implement the remaining plugin methods, initialize, isReady and getId.
 */
package app.config.environment;

import okhttp3.HttpUrl;
import plugin.registry.Plugin;

public abstract class EnvironmentConfig implements Plugin {
	private String name;
	private String serverScheme;
	private String serverHost;
	private String serverBaseApiPath;
	private int authPort;
	private String clientId;
	private String authRedirectUri;

	private String inventoryHost;
	private int inventoryPort;
	private String inventoryScheme;

	private String intouchScheme;
	private int intouchPort;
	private String intouchHost;
	private String intouchBaseApiPath;

	private String esuiteBaseUrl;

	private int protectPayPort;
	private String protectPayScheme;
	private String protectPayHost;
	private String protectPayBasePath;

	private String authV2ServerScheme;
	private String authV2RedirectUri;
	private String authV2ServerHost;
	private String authV2BaseAuthPath;
	private String authV2ClientId;

	protected void setAuthRedirectUri(String authRedirectUri) {
		this.authRedirectUri = authRedirectUri;
	}

	/**
	 * Protected setters can be called only from subclasses and this package; public ones like
	 * these auth v2 setters can be called from anywhere, even after initialize, to change the
	 * stored value.
	 */
	public void setAuthV2BaseAuthPath(String authV2BaseAuthPath) {
		this.authV2BaseAuthPath = authV2BaseAuthPath;
	}

	public void setAuthV2ClientId(String authV2ClientId) {
		this.authV2ClientId = authV2ClientId;
	}

	public void setAuthV2RedirectUri(String authV2RedirectUri) {
		this.authV2RedirectUri = authV2RedirectUri;
	}

	public void setAuthV2ServerHost(String authV2ServerHost) {
		this.authV2ServerHost = authV2ServerHost;
	}

	public void setAuthV2ServerScheme(String authV2ServerScheme) {
		this.authV2ServerScheme = authV2ServerScheme;
	}

	protected void setServerBaseAuthPath(String serverBaseAuthPath) {
		// Value is not kept
	}

	protected void setServerBaseApiPath(String serverBaseApiPath) {
		this.serverBaseApiPath = serverBaseApiPath;
	}

	protected void setClientId(String clientId) {
		this.clientId = clientId;
	}

	protected void setClientSecret(String clientSecret) {
		// Value is not kept
	}

	protected void setContactId(String contactId) {
		// Value is not kept
	}

	protected void setSubsidiary(String subsidiary) {
		// Value is not kept
	}

	public void setEsuiteBaseUrl(String esuiteBaseUrl) {
		this.esuiteBaseUrl = esuiteBaseUrl;
	}

	public void setIntouchBaseApiPath(String intouchBaseApiPath) {
		this.intouchBaseApiPath = intouchBaseApiPath;
	}

	public void setIntouchHost(String intouchHost) {
		this.intouchHost = intouchHost;
	}

	public void setIntouchPort(int intouchPort) {
		this.intouchPort = intouchPort;
	}

	public void setIntouchScheme(String intouchScheme) {
		this.intouchScheme = intouchScheme;
	}

	protected void setInventoryHost(String inventoryHost) {
		this.inventoryHost = inventoryHost;
	}

	protected void setInventoryPort(int inventoryPort) {
		this.inventoryPort = inventoryPort;
	}

	protected void setInventoryScheme(String inventoryScheme) {
		this.inventoryScheme = inventoryScheme;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public void setProtectPayBasePath(String protectPayBasePath) {
		this.protectPayBasePath = protectPayBasePath;
	}

	public void setProtectPayHost(String protectPayHost) {
		this.protectPayHost = protectPayHost;
	}

	public void setProtectPayPort(int protectPayPort) {
		this.protectPayPort = protectPayPort;
	}

	public void setProtectPayScheme(String protectPayScheme) {
		this.protectPayScheme = protectPayScheme;
	}

	protected void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	protected void setServerScheme(String scheme) {
		serverScheme = scheme;
	}

	protected void setAuthPort(int authPort) {
		this.authPort = authPort;
	}

	public int getAuthPort() {
		return authPort;
	}

	public String getAuthRedirectUri() {
		return authRedirectUri;
	}

	public String getAuthV2BaseAuthPath() {
		return authV2BaseAuthPath;
	}

	public String getAuthV2ClientId() {
		return authV2ClientId;
	}

	public String getAuthV2RedirectUri() {
		return authV2RedirectUri;
	}

	public String getAuthV2ServerHost() {
		return authV2ServerHost;
	}

	public String getAuthV2ServerScheme() {
		return authV2ServerScheme;
	}

	public String getServerBaseApiPath() {
		return serverBaseApiPath;
	}

	public String getClientId() {
		return clientId;
	}

	public String getEsuiteBaseUrl() {
		return esuiteBaseUrl;
	}

	public String getIntouchBaseApiPath() {
		return intouchBaseApiPath;
	}

	public String getIntouchHost() {
		return intouchHost;
	}

	public int getIntouchPort() {
		return intouchPort;
	}

	public String getIntouchScheme() {
		return intouchScheme;
	}

	public String getInventoryHost() {
		return inventoryHost;
	}

	public int getInventoryPort() {
		return inventoryPort;
	}

	public String getInventoryScheme() {
		return inventoryScheme;
	}

	public String getProtectPayBasePath() {
		return protectPayBasePath;
	}

	public String getProtectPayHost() {
		return protectPayHost;
	}

	public int getProtectPayPort() {
		return protectPayPort;
	}

	public String getProtectPayScheme() {
		return protectPayScheme;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getServerScheme() {
		return serverScheme;
	}

	@Override
	public String getName() {
		// Returns whatever name the subclass read from its configuration-name resource, and this
		// serves as the plugin's name.
		return name;
	}

	/**
	 * The public site (scheme, host, port and path) is the one the esuite base URL names.
	 */
	public String getBaseUrl() {
		// Returns the stored string without parsing, so unlike the getters below it does not throw
		// on a malformed value.
		return esuiteBaseUrl;
	}

	public String getScheme() {
		// HttpUrl.get throws IllegalArgumentException when the value is not a well-formed http or
		// https URL; the string is reparsed on each call.
		return HttpUrl.get(esuiteBaseUrl).scheme();
	}

	public String getHost() {
		return HttpUrl.get(esuiteBaseUrl).host();
	}

	public int getPublicPort() {
		// port() yields the explicit port or the scheme's default, for example 443 for an https
		// URL with none given and 80 for http.
		return HttpUrl.get(esuiteBaseUrl).port();
	}

	public String getPublicBaseApiPath() {
		// encodedPath always starts with a slash and keeps percent escapes; the regex strips one
		// trailing slash, so /shop/api/ gives /shop/api and a bare root / gives an empty string.
		return HttpUrl.get(esuiteBaseUrl).encodedPath().replaceAll("/$", "");
	}

}
