/*
 * Gekko data provider that passes the HAL root path unchanged to the generation-one base provider.
 */
package fr.m2m.hal.platform.portable.gekko.controller;

import fr.m2m.hal.platform.portable.generic.controller.DataProviderGen1;

public class GekkoDataProvider extends DataProviderGen1 {

	public GekkoDataProvider(String halRoot) {
		super(halRoot);
	}
}
