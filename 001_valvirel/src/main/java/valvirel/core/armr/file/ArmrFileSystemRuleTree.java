/*
 * Stores file-system rules in a character tree keyed by path and adds file-specific matching on
 * top of the generic tree. Paths are upper-cased on Windows-compatible hosts. A '*' is matched
 * within one path component, and at the root the last component and then its extension are tried
 * as keys. The logging methods walk the nodes holding rules, treating each node's priority rule as
 * linked and its other rules as skipped.
 */
package valvirel.core.armr.file;

import renlera.api.filesystem.ArmrFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleTree;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.PathUtils;

class ArmrFileSystemRuleTree extends ArmrRuleTree<ArmrFileSystem> {
	
	private static final char FILE_EXTENSION_PREFIX = '.';
	private final ArmrLogger logger;
	
	/**
	 * Ranks rules by action type and, only when those tie, by severity; the ordering is handed to
	 * the base tree.
	 */
	private static final Comparator<ArmrFileSystem> RULE_PRECEDENCE = new Comparator<ArmrFileSystem>() {
		@Override
		public int compare(ArmrFileSystem first, ArmrFileSystem second) {
			int compare = first.getAction().getActionType().compareTo(second.getAction().getActionType());
			if (compare != 0) {
				return compare;
			} else {
				return first.getAction().getSeverity().compareTo(second.getAction().getSeverity());
			}
		}
	};
	
	ArmrFileSystemRuleTree(ArmrLogger logger) {
		super(RULE_PRECEDENCE);
		this.logger = logger;
	}
	
	@Override
	protected void addRule(ArmrFileSystem rule) {
		for (String path : FileArmrRuleReader.getFilePaths(rule)) {
			if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
				// Matches FileSystemRuleStorage.getFileAccessRule, which upper-cases the queried
				// path the same way, giving case-insensitive matching on Windows.
				path = path.toUpperCase();
			}
			addRule(path, rule);
		}
	}
	
	@Override
	protected char getWildcardChar() {
		return '*';
	}
	
	@Override
	protected Node<ArmrFileSystem> matchWildcard(Node<ArmrFileSystem> currentNode, String path, int pathIndex) {
		// The '*' child of the current node; it is also the fallback result when nothing more
		// specific matches, and may be null.
		Node<ArmrFileSystem> node = currentNode.getChildNode(getWildcardChar());
		Node<ArmrFileSystem> wildCardNode = null;
		if (node != null && node.hasChildNodes()) {
			// Scans forward for a character that continues past the '*' to a rule. Stopping at a
			// separator keeps a wildcard within one path component.
			for (int pathCharIndex = pathIndex; pathCharIndex < path.length(); pathCharIndex++) {
				wildCardNode = node.getChildNode(path.charAt(pathCharIndex));
				if (wildCardNode != null) {
					wildCardNode = super.findNode(path, node, pathCharIndex);
					if (wildCardNode != null || path.charAt(pathCharIndex) == File.separatorChar) {
						break;
					}
				} else if (path.charAt(pathCharIndex) == File.separatorChar) {
					break;
				}
			}
		}
		// A node reached without a rule is not enough, so the file-name and extension keys are
		// tried next.
		if (!isRuleFound(wildCardNode)) {
			wildCardNode = matchFileNameWildcard(currentNode, path);
		}
		if (wildCardNode == null) {
			wildCardNode = node;
		}
		return wildCardNode;
	}
	
	private Node<ArmrFileSystem> matchFileNameWildcard(Node<ArmrFileSystem> currentNode, String path) {
		// Applies only at the root and for paths containing a separator: for "/home/u/report.txt"
		// the key "report.txt" is tried, then ".txt" if that holds no rule.
		if (currentNode.equals(root) && path.contains(File.separator)) {
			String fileName = path.substring(path.lastIndexOf(File.separatorChar) + 1);
			// Calls the base lookup directly, so these short keys skip the canonicalization done
			// by the override below.
			Node<ArmrFileSystem> node = super.findNode(fileName);
			if (!isRuleFound(node)) {
				int extensionIndex = fileName.lastIndexOf(FILE_EXTENSION_PREFIX);
				if (extensionIndex != -1) {
					node = super.findNode(fileName.substring(extensionIndex));
				}
			}
			return node;
		}
		return null;
	}

	@Override
	protected Node<ArmrFileSystem> findNode(String path) {
		// The resolved form is tried first; on non-Windows file systems a miss falls back to the
		// literal path, so a rule written against the unresolved spelling can still match.
		String resolvedPath = PathUtils.getCanonicalPathIfNotNormalized(path);
		Node<ArmrFileSystem> node = super.findNode(resolvedPath);
		if (!PathUtils.isWindowsFileSystem && !isRuleFound(node) && !resolvedPath.equals(path)) {
			node = super.findNode(path);
		}
		return node;
	}
	
	@Override
	protected boolean isRuleApplicable(Node<ArmrFileSystem> node, char pathChar) {
		// A match counts only at a component boundary, where either the path character or the
		// node's own character is the separator.
		return pathChar == File.separatorChar || node.getNodeValue() == File.separatorChar;
	}

	/**
	 * Pairs each non-priority rule with the path spelled by its node, so the rule that holds that
	 * path can be looked up again.
	 */
	private List<Result<ArmrFileSystem>> getNonLinkedRules() {
		List<Node<ArmrFileSystem>> nodes = getAllNodesWithRules();
		if (nodes.isEmpty()) {
			return Collections.emptyList();
		}
		List<Result<ArmrFileSystem>> rules = new ArrayList<Result<ArmrFileSystem>>();
		for (Node<ArmrFileSystem> node : nodes) {
			String path = getCharacterSequenceInTree(node);
			for (ArmrFileSystem nonPriorityRule : node.getNonPriorityRules()) {
				rules.add(new Result<ArmrFileSystem>(path, nonPriorityRule));
			}
		}
		return rules;
	}

	public void logLoadedRules() {
		for (Node<ArmrFileSystem> node : getAllNodesWithRules()) {
			logger.logRuleLoad(node.getPriorityRule());
			logger.logRuleLink(node.getPriorityRule());
		}
	}
	
	public void logNeverLinkedRules() {
		for (Result<ArmrFileSystem> result : getNonLinkedRules()) {
			// The rule named is the one getRule returns for the same path, given as the reason
			// this rule was never linked.
			logger.logRuleLinkSkipped(result.getRule(), "rule \"" + getRule(result.getPath()).getRuleName() + "\" has precedence");
		}
	}
	
	public void logUnloadRules() {
		for (Node<ArmrFileSystem> node : getAllNodesWithRules()) {
			logger.logRuleUnlink(node.getPriorityRule());
			logger.logRuleUnload(node.getPriorityRule());
		}
		// Non-priority rules are only unloaded, because they were never linked.
		for (Result<ArmrFileSystem> result : getNonLinkedRules()) {
			logger.logRuleUnload(result.getRule());
		}
	}
}
