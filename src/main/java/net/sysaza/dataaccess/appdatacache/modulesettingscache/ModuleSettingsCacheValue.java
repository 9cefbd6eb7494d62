package net.sysaza.dataaccess.appdatacache.modulesettingscache;

import org.bson.Document;

/**
 * This represents the cache value. In this cache, the value is only a MongoDB record, while all of
 * its other details are located in the key object.
 */
public class ModuleSettingsCacheValue {

  /**
   * May hold null, which the cache uses to mean that no settings row exists.
   */
  private Document data;

  public ModuleSettingsCacheValue(Document settings) {
    data = settings;
  }

  public Document getData() {
    return data;
  }
}
