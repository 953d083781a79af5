/*
 * Records the outcome of one Intune revocation run, built only through static factories: a result
 * type, an optional exception, and counts of revoked and failed certificates.
 * toServiceExecutionResult folds a map of these results, keyed by CA id, into a single service
 * outcome.
 */
package org.veldenex.intune;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.veldenex.core.model.services.ServiceExecutionResult;
import org.veldenex.core.model.services.ServiceExecutionResult.Result;

public class IntuneRevocationResult {
	private static final Logger log = Logger.getLogger(IntuneRevocationResult.class);

	enum ResultType {NoPendingRevications, ErrorRetrieving, ErrorUpdating, ErrorRevoking, PartialSuccess, Success, ConfigurationError}
	ResultType type;
	private Exception error = null;
	private int revocations=0;
	private int failedRevocations=0;
	
	
	public static IntuneRevocationResult noPendingRevocations() {
		IntuneRevocationResult out = new IntuneRevocationResult();
		out.type=ResultType.NoPendingRevications;
		return out;
	}
	
	/**
	 * A missing CA id is reported as ConfigurationError, which toServiceExecutionResult always
	 * counts as a failure.
	 */
	public static IntuneRevocationResult missingCaId(Exception e) {
	    IntuneRevocationResult out = new IntuneRevocationResult();
	    out.type = ResultType.ConfigurationError;
	    out.error = e;
	    return out;
	}

	
	public static IntuneRevocationResult errorRetrieving(Exception e) {
		IntuneRevocationResult out = new IntuneRevocationResult();
		out.type=ResultType.ErrorRetrieving;
		out.error=e;
		return out;
	}
	
	public static IntuneRevocationResult certificatesRevoked(int revocations, int failedRevocations) {
		IntuneRevocationResult out = new IntuneRevocationResult();
		// Examples: (0,0) gives NoPendingRevications, (3,1) gives PartialSuccess, (3,0) gives
		// Success and (0,2) gives ErrorRevoking; the counts are stored in every case.
		if (revocations == 0 && failedRevocations==0) {
			out.type=ResultType.NoPendingRevications;
		} else if (revocations>0 && failedRevocations>0) {
			out.type=ResultType.PartialSuccess;
		} else if (revocations>0) {
			out.type=ResultType.Success;
		} else {
			out.type=ResultType.ErrorRevoking;
		}
		out.revocations = revocations;
		out.failedRevocations = failedRevocations;
		return out;
	}

	public static IntuneRevocationResult errorUpdating(Exception e, int revocations, int failedRevocations) {
		IntuneRevocationResult out = new IntuneRevocationResult();
		out.error=e;
		out.type=ResultType.ErrorUpdating;
		out.revocations = revocations;
		out.failedRevocations = failedRevocations;
		return out;		
	}
	
	public static ServiceExecutionResult toServiceExecutionResult(LinkedHashMap<Integer, IntuneRevocationResult> results) {
		// An empty map and a map where every run had nothing pending both yield NO_ACTION.
		if (results.size()==0 || results.values().stream().allMatch(r->r.type==ResultType.NoPendingRevications)) {
			return new ServiceExecutionResult(Result.NO_ACTION, "No pending Intune revocations");
		} else if (results.values().stream().allMatch(r->r.type == ResultType.Success || r.type == ResultType.NoPendingRevications)) {
			int numRevoked = results.values().stream().mapToInt(r->r.revocations).sum();
			return new ServiceExecutionResult(Result.SUCCESS, numRevoked+" certificates revoked");
		} else {
			// Any other type, including PartialSuccess, makes the whole run a failure; for example
			// {1: Success with 3, 2: ErrorRetrieving} reports 3 revoked and 0 failed, and each
			// entry is logged by its key.
			log.error("Intune revocation errors");
			results.keySet().forEach(caId->log.error(caId+" "+results.get(caId)));
			int numRevoked = results.values().stream().mapToInt(r->r.revocations).sum();
			int numFailed = results.values().stream().mapToInt(r->r.failedRevocations).sum();
			return new ServiceExecutionResult(Result.FAILURE, "Errors occurred revoking Intune certificates. "+numRevoked+" certificates revoked, "+numFailed+" failed revocation");
		}
	}

	@Override
	public String toString() {
		return "IntuneRevocationResult [type=" + type + ", error=" + error + ", revocations=" + revocations + ", failedRevocations=" + failedRevocations + "]";
	}

}
