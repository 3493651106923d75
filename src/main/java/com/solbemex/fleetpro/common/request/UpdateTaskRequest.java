/*
 * A BaseRequest plus one whole Task object, held by reference.
 */
package com.solbemex.fleetpro.common.request;

import com.solbemex.fleetpro.common.tasks.model.Task;

public class UpdateTaskRequest extends BaseRequest {
	private Task task;

	public void setTask(Task task) {
		this.task = task;
	}
}
