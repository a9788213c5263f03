/*
 * Statistic areas; each constant carries the string StatisticTask sends as the area parameter.
 */
package ag.simplicity.lisa.util

/**
 * defines the different statistic area
 */
enum class StatisticType(val area: String) {
  BUYERORDER("buyerOrder"),
  BUYERDETAIL("buyerDetail"),
  BUYERSEARCH("buyerSearch"),
  SEARCH("search"),
  DETAIL("detail"),
  ORDER("order"),
  OUTFIT("outfit"),
  VMC("vmc"),
  VMP("vmp"),
  NEWS("news")
}
