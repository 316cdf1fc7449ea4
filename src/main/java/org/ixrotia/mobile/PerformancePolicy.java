/*
 * Holds stateless checks. readOnly needs an exact name from a fixed list. downloadPath matches the
 * whole string, so "/exports/<64 hex>.zip" passes but "?trash=1&x" after a recording id fails.
 * reconnect retries only "failed" or "timeout", and only while attempt is below 3.
 */
package org.ixrotia.mobile;

import java.util.Arrays;

/** Classifies read-only actions, download paths and retryable connection states. */
final class PerformancePolicy {
  static boolean readOnly(String action) {
    return Arrays.asList("dashboard", "snap-list", "rec-list", "ice", "files-status",
      "files-job", "files-preview-status", "files-inbox-list", "files-inbox-status",
      "files-distribution-list", "files-distribution-status", "files-inbox-edit-info",
      "support-status", "ins-list", "ins-icons", "browsing-list", "workspace-storage",
      "workspace-library-search", "workspace-trash", "workspace-calendar",
      "usage-report").contains(action);
  }

  static boolean downloadPath(String path) {
    return path != null && (path.matches("/(snapshots|recordings)/[a-f0-9-]{36}(\\?(trash|indexed)=1)?")
      || path.matches("/device-files/[a-f0-9-]{36}")
      || path.matches("/exports/[a-f0-9]{64}\\.zip"));
  }

  static boolean reconnect(String state, int attempt) {
    return (state.equals("failed") || state.equals("timeout")) && attempt < 3;
  }
}
