package net.sysaza.specializations;

/**
 * Details corresponding to a particular Specialization Localization name
 * 
 */
public interface SpecializationLocalizationDetail 
extends SpecializationDetail {
  
  /**@return the Specialization Localization name*/
  String getLocalizationName();
  
}
