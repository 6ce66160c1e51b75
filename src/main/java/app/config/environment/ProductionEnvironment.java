/*
 * Fills the production settings from production-prefixed Android resources, including its own auth
 * v2 host, path, redirect URI and client id; only the auth v2 scheme is read from the resource the
 * other environments share. It is the only one of the four registered environments that reports
 * ready, and it uses id 1.
 */
package app.config.environment;

import android.content.Context;

import com.torderio.marykayandroid.R;

public class ProductionEnvironment extends EnvironmentConfig {

	@Override
	public void initialize(Context context) {
		// The base class holds no usable values until this method runs, and each call overwrites
		// every stored setting with the resource values.
		setName(context.getString(R.string.mk_production_configuration_name));
		setServerScheme(context.getString(R.string.mk_production_server_scheme));
		setServerHost(context.getString(R.string.mk_production_server_host));
		setServerBaseAuthPath(context.getString(R.string.mk_production_server_base_auth_path));
		setServerBaseApiPath(context.getString(R.string.mk_production_server_base_api_path));
		setAuthPort(context.getResources().getInteger(R.integer.mk_production_auth_port));
		setClientId(context.getString(R.string.mk_production_client_id));
		setClientSecret(context.getString(R.string.mk_production_client_secret));
		setAuthRedirectUri(context.getString(R.string.mk_production_auth_redirect_uri));
		setContactId(context.getString(R.string.mk_production_contact_id));
		setSubsidiary(context.getString(R.string.mk_production_subsidiary));

		setInventoryHost(context.getString(R.string.mk_production_inventory_host));
		setInventoryScheme(context.getString(R.string.mk_production_inventory_scheme));
		setInventoryPort(context.getResources().getInteger(R.integer.mk_production_inventory_port));

		setIntouchScheme(context.getString(R.string.mk_production_intouch_scheme));
		setIntouchPort(context.getResources().getInteger(R.integer.mk_production_intouch_port));
		setIntouchHost(context.getString(R.string.mk_production_intouch_host));
		setIntouchBaseApiPath(context.getString(R.string.mk_production_intouch_base_api_path));

		// Must be an http or https URL, since getScheme, getHost, getPublicPort and
		// getPublicBaseApiPath parse it.
		setEsuiteBaseUrl(context.getString(R.string.mk_production_esuite_base_url));

		setProtectPayPort(context.getResources().getInteger(R.integer.mk_production_protect_pay_port));
		setProtectPayScheme(context.getString(R.string.mk_production_protect_pay_scheme));
		setProtectPayHost(context.getString(R.string.mk_production_protect_pay_host));
		setProtectPayBasePath(context.getString(R.string.mk_production_protect_pay_base_path));

		// The scheme resource is shared; the four lines after it read production-specific values.
		setAuthV2ServerScheme(context.getString(R.string.auth_v2_server_scheme));
		setAuthV2ServerHost(context.getString(R.string.auth_v2_production_server_host));
		setAuthV2BaseAuthPath(context.getString(R.string.auth_v2_production_base_auth_path));
		setAuthV2RedirectUri(context.getString(R.string.auth_v2_production_redirect_uri));
		setAuthV2ClientId(context.getString(R.string.auth_v2_production_client_id));
	}

	@Override
	public boolean isReady() {
		// True here, while dev, QA and staging all return false.
		return true;
	}

	@Override
	public long getId() {
		return 1L;
	}

}
