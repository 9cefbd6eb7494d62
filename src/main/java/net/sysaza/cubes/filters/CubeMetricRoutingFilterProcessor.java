/*
 * Decides whether a data document is left out of a metric by a single routing filter, using the
 * shared matcher map from the filter utilities.
 */
package net.sysaza.cubes.filters;

import net.sysaza.cubes.model.CubeMetricRoutingFilter;

import org.bson.Document;

public class CubeMetricRoutingFilterProcessor {

   private Document data;
   private CubeMetricRoutingFilter filter;

   public CubeMetricRoutingFilterProcessor(Document data, CubeMetricRoutingFilter filter) {
      this.data = data;
      this.filter = filter;
   }

   public boolean shouldBeExcludedFromMetric() {
      // A document without the filter's data source key is never excluded.
      boolean filterApplies = this.data.containsKey(this.filter.getDataSourceKey());
      if (!filterApplies) {
         return false;
      } else {
         boolean filterMatched = CubeFilterUtilities.filterMatcherFunctionMap.get(this.filter.getType()).apply(
            this.filter, this.data)
            .booleanValue();
         boolean filterIsIfType = this.filter.getType().isIfType();
         // If-type filters exclude on a match; unless-type filters exclude when there is no match.
         return filterIsIfType ? filterMatched : !filterMatched;
      }
   }

}
