/*
 * Loads the QA configuration from qa-prefixed string and integer resources into the base class
 * fields, taking the auth v2 values from the shared resources that dev and staging use too. It
 * reports not ready and carries id 4, the highest of the four environments.
 */
package app.config.environment;

import android.content.Context;

import com.torderio.marykayandroid.R;

public class QaEnvironment extends EnvironmentConfig {

	@Override
	public void initialize(Context context) {
		// Each call overwrites every field, so calling initialize again resets any value changed
		// through the public setters.
		setName(context.getString(R.string.mk_qa_configuration_name));
		setServerScheme(context.getString(R.string.mk_qa_server_scheme));
		setServerHost(context.getString(R.string.mk_qa_server_host));
		setServerBaseAuthPath(context.getString(R.string.mk_qa_server_base_auth_path));
		setServerBaseApiPath(context.getString(R.string.mk_qa_server_base_api_path));
		// getString and getInteger throw Resources.NotFoundException for a missing resource, which
		// stops initialize partway with the earlier fields already set.
		setAuthPort(context.getResources().getInteger(R.integer.mk_qa_auth_port));
		setClientId(context.getString(R.string.mk_qa_client_id));
		setClientSecret(context.getString(R.string.mk_qa_client_secret));
		setAuthRedirectUri(context.getString(R.string.mk_qa_auth_redirect_uri));
		setContactId(context.getString(R.string.mk_qa_contact_id));
		setSubsidiary(context.getString(R.string.mk_qa_subsidiary));

		setInventoryHost(context.getString(R.string.mk_qa_inventory_host));
		setInventoryScheme(context.getString(R.string.mk_qa_inventory_scheme));
		setInventoryPort(context.getResources().getInteger(R.integer.mk_qa_inventory_port));

		setIntouchScheme(context.getString(R.string.mk_qa_intouch_scheme));
		setIntouchPort(context.getResources().getInteger(R.integer.mk_qa_intouch_port));
		setIntouchHost(context.getString(R.string.mk_qa_intouch_host));
		setIntouchBaseApiPath(context.getString(R.string.mk_qa_intouch_base_api_path));

		// Parsed by the base class's public-site getters on every call, so it has to be a complete
		// http or https URL.
		setEsuiteBaseUrl(context.getString(R.string.mk_qa_esuite_base_url));

		setProtectPayPort(context.getResources().getInteger(R.integer.mk_qa_protect_pay_port));
		setProtectPayScheme(context.getString(R.string.mk_qa_protect_pay_scheme));
		setProtectPayHost(context.getString(R.string.mk_qa_protect_pay_host));
		setProtectPayBasePath(context.getString(R.string.mk_qa_protect_pay_base_path));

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
		return 4L;
	}

}
