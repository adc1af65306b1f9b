/*
 * Holds file-system rules in two trees, one for reads and one for writes, each created when its
 * first rule arrives. addRule routes rules by operation and drops no-op rules. canReadTo and
 * canWriteTo query the matching tree, emit an event when the rule asks for logging, and allow
 * access for allow or detect actions or when no rule matches.
 */
package valvirel.core.armr.file;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.recompiler.OSInfo;

public class FileSystemRuleStorage extends ArmrRuleStorage<ArmrFileSystem> {
	
	private ArmrFileSystemRuleTree fileReadRules;
	private ArmrFileSystemRuleTree fileWriteRules;

	public FileSystemRuleStorage(ArmrLogger logger) {
		super(logger);
	}

	@Override
	public boolean addRule(ArmrFileSystem rule) {
		switch (rule.getOperation()) {
		case READ:
			if (fileReadRules == null) {
				fileReadRules = new ArmrFileSystemRuleTree(logger);
			}
			fileReadRules.addRule(rule);
			break;
		case WRITE:
			if (fileWriteRules == null) {
				fileWriteRules = new ArmrFileSystemRuleTree(logger);
			}
			fileWriteRules.addRule(rule);
			break;
		case NOOP:
			//ignore this operation
			break;
		default:
			// Any operation beyond the three handled is rejected rather than stored.
			throw new IllegalArgumentException("Unrecognized rule type " + rule.getOperation());
		}
		// Returned for ignored no-op rules as well.
		return true;
	}

	@Override
	public boolean isEmpty() {
		// A tree never created counts as empty.
		return (fileReadRules == null || fileReadRules.isEmpty()) && 
				(fileWriteRules == null || fileWriteRules.isEmpty());
	}

	@Override
	public ArmrRuleType getRuleType() {
		return ArmrRuleType.FILESYSTEM;
	}
	
	@Override
	public boolean commit() {
		logRules(fileReadRules);
		logRules(fileWriteRules);
		return true;
	}
	
	private static void logRules(ArmrFileSystemRuleTree ruleTree) {
		// Skips trees that were never created or hold no rules.
		if (ruleTree == null || ruleTree.isEmpty()) {
			return;
		}
		ruleTree.logLoadedRules();
		ruleTree.logNeverLinkedRules();
	}
	
	@Override
	public void clear() {
		if (fileReadRules != null) {
			CefEventLimits.clear(fileReadRules.getAllRules());
			fileReadRules.logUnloadRules();
		}
		if (fileWriteRules != null) {
			CefEventLimits.clear(fileWriteRules.getAllRules());
			fileWriteRules.logUnloadRules();
		}
	}
	
	public boolean canReadTo(String path) {
		return hasPermissions(path, ArmrFileSystemOperation.READ);
	}
	
	public boolean canWriteTo(String path) {
		return hasPermissions(path, ArmrFileSystemOperation.WRITE);
	}
	
	private boolean hasPermissions(String path, ArmrFileSystemOperation operation) {
		ArmrFileSystem rule = getFileAccessRule(path, operation);
		// No matching rule means no restriction, so access is granted.
		if (rule == null) {
			return true;
		}
		
		if (rule.getAction().shouldLog() == ArmrBoolean.TRUE) {
			CefEvent event = logger.buildRuleExecutionEvent(rule, rule.getOperation().toString() + " operation", CefEventLimits.isAboveLimit(rule));
			// Records the caller's original spelling, since upper-casing happens only inside
			// getFileAccessRule.
			event.addExtension("path", path);
			event.commit();
		}
		
		return isAllowed(rule.getAction().getActionType());
	}
	
	private static boolean isAllowed(ArmrActionType actionType) {
		// DETECT still lets the operation proceed; only the optional event records it.
		return actionType == ArmrActionType.ALLOW || actionType == ArmrActionType.DETECT;
	}
	
	public ArmrFileSystem getFileAccessRule(String path, ArmrFileSystemOperation operation) {
		// Rules are stored upper-cased on Windows-compatible hosts, so the query must be too.
		if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
			path = path.toUpperCase();
		}
		
		switch (operation) {
		case READ:
			return fileReadRules == null ? null : fileReadRules.getRule(path);
		case WRITE:
			return fileWriteRules == null ? null : fileWriteRules.getRule(path);
		// Any other operation finds no rule, which hasPermissions treats as allowed.
		default:
			return null;
		}
	}
}
