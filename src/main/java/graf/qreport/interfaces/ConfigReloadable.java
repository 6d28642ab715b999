/*
 * Callback that QuickReport runs on each registered component when the config reloads.
 */
package graf.qreport.interfaces;

public interface ConfigReloadable {

    void reloadConfigValues();

}
