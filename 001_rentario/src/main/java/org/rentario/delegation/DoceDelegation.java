/*
 * Works out who should actually receive a task and who should control it, from the delegation
 * rules stored for the addressee and for the controller. compute scans one employee's rules in
 * order and takes the first one that yields a delegate. A head rule maps ACCEPT and SIGN to
 * PREACCEPT and REVIEW to PREREVIEW, while an out-of-office rule keeps the run type and sets an
 * end date. The public constructor then follows the delegate's own rules, and separately the
 * controller's, for a bounded number of hops, and drops any chain that does not end in time.
 */
package org.rentario.delegation;

import java.util.Date;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.base.RunTypes;
import org.rentario.dir.Employee;
import org.rentario.ecm.DoceTask;

public class DoceDelegation extends DoceDelegationProfile {
    private static final long serialVersionUID = 1L;

    protected static Logger LOGGER=Logger.getLogger(DoceDelegation.class);
    private Employee to=null;
    private Employee ctrl=null;
    private Date toDate=null;
    private RunTypes runType=null;

	/**
	 * Loads the rules of taskTo and evaluates them for the same task with the given run type; it
	 * is used for each hop of a chain.
	 */
	private DoceDelegation(Employee taskTo, RunTypes taskRunType, DoceTask task) throws DoceException {
        super(taskTo,0);
        compute(task,taskRunType,false);
    }

    private void compute(DoceTask task, RunTypes taskRunType, boolean disableHeaderRule) throws DoceException {
        DoceTask prevTask=task.getParentTask();
        // When the task has a parent, the passed flag is ignored: head rules are switched off
        // exactly when the parent is itself a PREACCEPT or PREREVIEW task.
        if (prevTask!=null)
            disableHeaderRule=
                prevTask.getRunType().equals(RunTypes.PREACCEPT) ||
                prevTask.getRunType().equals(RunTypes.PREREVIEW);
        for(DoceDelegationRule rule:rules()) {
            if (!rule.isApplicable(task,taskRunType)) continue;
            if (rule.getType()==DoceDelegationRule.TYPE_HEADERRULES &&
                    !disableHeaderRule && !task.getFrom().equals(rule.getDelegatedTo())) {
                to=rule.getDelegatedTo();
                if (taskRunType==null)
                    runType=null;
                else if (taskRunType.equals(RunTypes.ACCEPT))
                    runType=RunTypes.PREACCEPT;
                else if (taskRunType.equals(RunTypes.REVIEW))
                    runType=RunTypes.PREREVIEW;
                else if (taskRunType.equals(RunTypes.SIGN))
                    runType=RunTypes.PREACCEPT;
                else {
                    if (LOGGER.isDebugEnabled()) LOGGER.debug(rule.getReference()+" -не применимый тип задачи для делегирования руководителя");
                    // Any other run type cancels this rule, and the loop goes on to the next one.
                    to=null;
                }
            }
            else if (rule.getType()==DoceDelegationRule.TYPE_OUTOFOFFICE) {
                to=rule.getDelegatedTo();
                toDate=rule.getToDate();
                runType=taskRunType;
            }
            // The first rule that produces a delegate wins, so rule order decides the result.
            if (to!=null) break;
        }
    }
    private final int MAX_DEEP=3;
	public DoceDelegation(DoceTask task) throws DoceException {
        this(task,false);
	}

	public DoceDelegation(DoceTask task, boolean disableHeaderRules) throws DoceException {
		super(task.getTo(),0);
        compute(task,task.getRunType(),disableHeaderRules);

        // Follows the delegate's own rules. The result replaces to, toDate and runType only if the
        // chain ends within MAX_DEEP steps; otherwise nobody is delegated.
        if (to!=null) {
            // Example: A delegates to B, B's rules give C, and C's rules give nobody, so the loop
            // ends at deep 3 with to=C. Had C delegated further, to would be null. Each hop passes
            // on the previous run type, so the next employee's rules see a PREACCEPT set by a head
            // rule.
            int deep=1;
            Employee nextTo=to;
            RunTypes nextRunType=runType;
            Date nextToDate=toDate;
            boolean ended=false;
            while (deep<MAX_DEEP) {
                deep++;
                DoceDelegation nextDelegation=new DoceDelegation(nextTo,nextRunType,task);
                if (nextDelegation.getTo()==null) { ended=true; break; }
                nextTo=nextDelegation.getTo();
                nextToDate=nextDelegation.getToDate();
                nextRunType=nextDelegation.getRunType();
            }
            if (ended) {
                to=nextTo;
                toDate=nextToDate;
                runType=nextRunType;
            }
            else {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("слишком длинная цепочка делегирования");
                to=null;runType=null;
            }
        }
        
		// The controller chain starts at deep 0 with no run type, so it allows one more hop. X to
		// Y to Z gives ctrl=Z, while X to Y to Z to W leaves ctrl null.
		int deep=0;
		Employee controller=task.getController();
		boolean ended=false;
		while (deep<MAX_DEEP) {
			deep++;
			DoceDelegation nextDelegation=new DoceDelegation(controller,null,task);
			if (nextDelegation.getTo()==null) { ended=true; break; }
			controller=nextDelegation.getTo();
		}
		if (ended) {
			ctrl=controller;
		}
		else ctrl=null;
	}

    public Employee getTo() {
        return to;
    }
    public Employee getCtrl() {
        return ctrl;
    }

    public Date getToDate() {
        return toDate;
    }

    public RunTypes getRunType() {
        return runType;
    }

    @Override
    public DoceDelegationRule createRule() throws DoceException {
        // Rules are only read here for computing, so adding a rule through this class is refused.
        throw new DoceException("Incorect usage of DoceDelegation class");
    }
}
