package com.renratia.mobile.symphony.tasks.handlers;

import com.renratia.mobile.symphony.model.IRule;

/**
 * Defines how to handle saving a rule; both callbacks receive the rule that was involved.
 */
public interface ISaveRuleTaskHandler
{
    /**
     * Called after the rule was successfully saved.
     * 
     * @param rule The rule that was saved.
     */
    public void onSaveSuccess(IRule rule);

    /**
     * Called after the rule failed to save.
     * 
     * @param rule The rule that was attempted to be saved.
     */
    public void onSaveFailed(IRule rule);
}
