/*
 * A Mantis-named data provider that adds nothing to DataProviderGen1 and only forwards the HAL
 * root path.
 */
package fr.m2m.hal.platform.portable.mantis.controller;

import fr.m2m.hal.platform.portable.generic.controller.DataProviderGen1;

public class MantisDataProvider extends DataProviderGen1 {

    public MantisDataProvider(String halRoot) {
        super(halRoot);
    }
}
