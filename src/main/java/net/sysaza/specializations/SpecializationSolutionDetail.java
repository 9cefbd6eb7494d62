/*
 * Extends the specialization detail contract with the solution's name.
 */
package net.sysaza.specializations;

public interface SpecializationSolutionDetail extends SpecializationDetail
{

    String getSolutionName();

}
