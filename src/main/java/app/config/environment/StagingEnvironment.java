/*
 * Supplies the staging settings from staging-prefixed Android resources, reading the auth v2 group
 * from the shared resources used by dev and QA, so those three share identical auth v2 settings.
 * Reported as not ready, with id 2.
 */
package app.config.environment;

import android.content.Context;

import com.torderio.marykayandroid.R;

public class StagingEnvironment extends EnvironmentConfig {

	@Override
	public void initialize(Context context) {
		// The name set here is what getName returns to the plugin registry.
		setName(context.getString(R.string.mk_staging_configuration_name));
		setServerScheme(context.getString(R.string.mk_staging_server_scheme));
		setServerHost(context.getString(R.string.mk_staging_server_host));
		setServerBaseAuthPath(context.getString(R.string.mk_staging_server_base_auth_path));
		setServerBaseApiPath(context.getString(R.string.mk_staging_server_base_api_path));
		// Ports are read with getInteger from integer resources, unlike the string settings around
		// them.
		setAuthPort(context.getResources().getInteger(R.integer.mk_staging_auth_port));
		setClientId(context.getString(R.string.mk_staging_client_id));
		setClientSecret(context.getString(R.string.mk_staging_client_secret));
		setAuthRedirectUri(context.getString(R.string.mk_staging_auth_redirect_uri));
		setContactId(context.getString(R.string.mk_staging_contact_id));
		setSubsidiary(context.getString(R.string.mk_staging_subsidiary));

		setInventoryHost(context.getString(R.string.mk_staging_inventory_host));
		setInventoryScheme(context.getString(R.string.mk_staging_inventory_scheme));
		setInventoryPort(context.getResources().getInteger(R.integer.mk_staging_inventory_port));

		setIntouchScheme(context.getString(R.string.mk_staging_intouch_scheme));
		setIntouchPort(context.getResources().getInteger(R.integer.mk_staging_intouch_port));
		setIntouchHost(context.getString(R.string.mk_staging_intouch_host));
		setIntouchBaseApiPath(context.getString(R.string.mk_staging_intouch_base_api_path));

		// Only esuite is given as a whole URL; the base class splits it into scheme, host, port
		// and path on demand.
		setEsuiteBaseUrl(context.getString(R.string.mk_staging_esuite_base_url));

		setProtectPayPort(context.getResources().getInteger(R.integer.mk_staging_protect_pay_port));
		setProtectPayScheme(context.getString(R.string.mk_staging_protect_pay_scheme));
		setProtectPayHost(context.getString(R.string.mk_staging_protect_pay_host));
		setProtectPayBasePath(context.getString(R.string.mk_staging_protect_pay_base_path));

		// Same resource names as dev and QA, so changing one of these resources changes all three
		// environments.
		setAuthV2ServerScheme(context.getString(R.string.auth_v2_server_scheme));
		setAuthV2ServerHost(context.getString(R.string.auth_v2_server_host));
		setAuthV2BaseAuthPath(context.getString(R.string.auth_v2_base_auth_path));
		setAuthV2RedirectUri(context.getString(R.string.auth_v2_redirect_uri));
		setAuthV2ClientId(context.getString(R.string.auth_v2_client_id));
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public long getId() {
		// Id 2 sits between production's 1 and dev's 3; QA uses 4.
		return 2L;
	}

}
