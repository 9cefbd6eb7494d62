/*
 * Lists the seven cube loader actions: five enabling variants plus DISABLE and DESTROY.
 */
package net.sysaza.cubes.model.lookups;

public enum CubeLoaderActionType {
    ENABLE,
    ENABLE_HIST_LOAD,
    ENABLE_CURR_LOAD_MUTATION,
    ENABLE_CURR_LOAD_WORKFLOW,
    ENABLE_CURR_LOAD_MULTI,
    DISABLE,
    DESTROY;
}
