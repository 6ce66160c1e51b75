/*
 * Fills every environment setting from dev-prefixed Android string and integer resources when
 * initialize runs, except the auth v2 values, which come from shared resources that QA and staging
 * also read. It reports itself as not ready and uses id 3.
 */
package app.config.environment;

import android.content.Context;

import com.torderio.marykayandroid.R;

public class DevEnvironment extends EnvironmentConfig {

	@Override
	public void initialize(Context context) {
		// Until initialize runs, every String getter of the base class returns null and every port
		// returns 0.
		setName(context.getString(R.string.mk_dev_configuration_name));
		setServerScheme(context.getString(R.string.mk_dev_server_scheme));
		setServerHost(context.getString(R.string.mk_dev_server_host));
		setServerBaseAuthPath(context.getString(R.string.mk_dev_server_base_auth_path));
		setServerBaseApiPath(context.getString(R.string.mk_dev_server_base_api_path));
		// Ports come from integer resources rather than strings, so they reach the setters as
		// ints.
		setAuthPort(context.getResources().getInteger(R.integer.mk_dev_auth_port));
		setClientId(context.getString(R.string.mk_dev_client_id));
		setClientSecret(context.getString(R.string.mk_dev_client_secret));
		setAuthRedirectUri(context.getString(R.string.mk_dev_auth_redirect_uri));
		setContactId(context.getString(R.string.mk_dev_contact_id));
		setSubsidiary(context.getString(R.string.mk_dev_subsidiary));

		setInventoryHost(context.getString(R.string.mk_dev_inventory_host));
		setInventoryScheme(context.getString(R.string.mk_dev_inventory_scheme));
		setInventoryPort(context.getResources().getInteger(R.integer.mk_dev_inventory_port));

		setIntouchScheme(context.getString(R.string.mk_dev_intouch_scheme));
		setIntouchPort(context.getResources().getInteger(R.integer.mk_dev_intouch_port));
		setIntouchHost(context.getString(R.string.mk_dev_intouch_host));
		setIntouchBaseApiPath(context.getString(R.string.mk_dev_intouch_base_api_path));

		// The public-site getters of the base class parse this value on each call, so it must be a
		// well-formed http or https URL.
		setEsuiteBaseUrl(context.getString(R.string.mk_dev_esuite_base_url));

		setProtectPayPort(context.getResources().getInteger(R.integer.mk_dev_protect_pay_port));
		setProtectPayScheme(context.getString(R.string.mk_dev_protect_pay_scheme));
		setProtectPayHost(context.getString(R.string.mk_dev_protect_pay_host));
		setProtectPayBasePath(context.getString(R.string.mk_dev_protect_pay_base_path));

		// These five auth v2 values share resource names with the other non-production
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
		return 3L;
	}

}
