/*
 * Contract for a chainable update task: register success and error callbacks, then call execute.
 */
package com.quanora.framework.pahybrid.manager.update.works;

import com.quanora.framework.pahybrid.manager.update.callback.Action;

public interface IWork<T> {
	IWork success(Action<T> action);
	IWork error(Action action);
	void execute();
}
