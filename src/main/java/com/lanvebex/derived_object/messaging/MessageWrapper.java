/*
 * Serializes a batch of tasks for one tenant to a byte array and reads it back. ForReps and
 * ForAssemblies each hold one kind of task, set isAssembly to match, and hand their list to
 * getContent, which computeMessageWrapperContent counts. toBytes writes the whole object graph
 * with Java serialization, so every task it holds must be Serializable. fromBytes turns any read
 * or cast failure into a MessagingException.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.messaging.exception.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;

/**
 * One message of tasks for a tenant, as it travels through the queues and the task list (serialized).
 * The correlation id is the creation time, zero padded so that a later message sorts after.
 */
public abstract class MessageWrapper implements Serializable {

	/**
	 * A final field set at construction, so it survives serialization unchanged and lets a
	 * receiver match a message with the one that was sent.
	 */
	public final String id = UUID.randomUUID().toString();
	/**
	 * %015d pads the millisecond clock to 15 digits, e.g. 42 becomes "000000000000042", so
	 * comparing the strings gives the same order as comparing the times.
	 */
	public final String correlationId = String.format("%015d", System.currentTimeMillis());
	public final String tenant;
	public final boolean isAssembly;

	protected MessageWrapper(String tenant, boolean isAssembly) {
		this.tenant = tenant;
		this.isAssembly = isAssembly;
	}

	public abstract List<? extends IDerivedObjectTask> getContent();

	public String computeMessageWrapperContent() {
		// E.g. three rep tasks give "3 reps".
		return getContent().size() + (isAssembly ? " assemblies" : " reps");
	}

	public byte[] toBytes() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(this);
		} catch (IOException e) {
			// Wrapped unchecked because toBytes declares no checked exception; a task that is not
			// Serializable ends up here.
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	public static MessageWrapper fromBytes(byte[] bytes) throws MessagingException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// A payload of some other serialized type fails this cast and is reported as
			// unreadable like corrupt bytes.
			return (MessageWrapper) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new MessagingException("Unreadable message", e);
		}
	}

	public static class ForReps extends MessageWrapper {
		public final List<IDerivedObjectTask.Rep> reps;

		public ForReps(List<IDerivedObjectTask.Rep> reps, String tenant) {
			super(tenant, false);
			this.reps = reps;
		}

		@Override
		public List<IDerivedObjectTask.Rep> getContent() {
			return reps;
		}
	}

	public static class ForAssemblies extends MessageWrapper {
		public final List<IDerivedObjectTask.ThumbnailAssembly> assemblies;

		public ForAssemblies(List<IDerivedObjectTask.ThumbnailAssembly> assemblies, String tenant) {
			super(tenant, true);
			this.assemblies = assemblies;
		}

		@Override
		public List<IDerivedObjectTask.ThumbnailAssembly> getContent() {
			return assemblies;
		}
	}
}
