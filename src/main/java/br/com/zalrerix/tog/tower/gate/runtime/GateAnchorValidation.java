/*
 * Result of validating one anchor: its issues in an unmodifiable copy, where valid means no
 * issues.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import java.util.List;

public record GateAnchorValidation(GateAnchor anchor, List<GateAnchorIssue> issues) {
    public GateAnchorValidation {
        issues = List.copyOf(issues);
    }

    public boolean valid() {
        return issues.isEmpty();
    }
}
