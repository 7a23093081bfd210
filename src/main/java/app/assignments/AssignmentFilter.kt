/*
 * Lists the three choices the presenter uses to narrow assignments.
 */
package app.assignments

enum class AssignmentFilter {
  ASSIGNED,
  OPEN,
  COMPLETE,
}
