/*
 * Registers the four environments with the plugin controller in the order production, staging, QA,
 * dev. It reports priority 4 in debug mode and 1 otherwise, and marks the choice as overridable.
 */
package app.config.environment;

import plugin.registry.ConfigController;

public class EnvironmentRegistry extends ConfigController<EnvironmentConfig> {
	
	@Override
	protected void registerEnvironments() {
		addPlugin(new ProductionEnvironment());
		addPlugin(new StagingEnvironment());
		addPlugin(new QaEnvironment());
		addPlugin(new DevEnvironment());
	}
	
	@Override
	protected long getPriority() {
		if (isDebugMode()) {
			return 4;
		}
		else {
			return 1;
		}
	}

	@Override
	protected boolean isOverridable() {
		return true;
	}
}
