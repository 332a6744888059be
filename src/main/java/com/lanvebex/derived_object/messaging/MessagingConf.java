package com.lanvebex.derived_object.messaging;

/**
 * Where a queue is: the provider URL of the broker and the queue name.
 */
public abstract class MessagingConf {
	/**
	 * Both fields are fixed at construction.
	 */
	public final String providerUrl;
	public final String queueName;

	protected MessagingConf(String providerUrl, String queueName) {
		this.providerUrl = providerUrl;
		this.queueName = queueName;
	}

	/**
	 * The subclasses add nothing; the type only tells rep queues from assembly queues.
	 */
	public static class ForReps extends MessagingConf {
		public ForReps(String providerUrl, String queueName) {
			super(providerUrl, queueName);
		}
	}

	public static class ForAssemblies extends MessagingConf {
		public ForAssemblies(String providerUrl, String queueName) {
			super(providerUrl, queueName);
		}
	}
}
