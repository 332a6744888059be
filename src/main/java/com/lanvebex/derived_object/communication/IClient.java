/*
 * The receiving side of the message exchange, with two transports behind one Base: a JMS queue and
 * a folder of message files. Base.receive asks the transport for raw bytes, rebuilds a
 * MessageWrapper and logs it. It then marks each task IN_WORK for all its actions in the status
 * list before returning the message. A status list failure is logged and does not stop the
 * message. Both Base subclasses implement both typed interfaces, and the Factory chooses the
 * transport and the interface the caller sees.
 */
package com.lanvebex.derived_object.communication;

import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.MessagingConf;
import com.lanvebex.derived_object.messaging.exception.MessagingException;
import com.lanvebex.thbbuilderclient.statusList.IStatusListWriteOnDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Receives messages, from a messaging queue or from the task list folder. A received message's
 * tasks are marked IN_WORK in the status list. Receiving returns null when nothing arrived within
 * RECEIVE_WAIT_MS.
 */
public interface IClient extends AutoCloseable {

	/**
	 * The queue consumer uses this as its receive timeout, and the task list sleeps this long when
	 * the folder is empty.
	 */
	long RECEIVE_WAIT_MS = 1000;

	@Override
	void close();

	interface ForReps extends IClient {
		MessageWrapper.ForReps receiveFromRepQueue() throws JMSException, MessagingException, ClientException;
	}

	interface ForAssemblies extends IClient {
		MessageWrapper.ForAssemblies receiveFromAssemblyQueue() throws JMSException, MessagingException, ClientException;
	}

	class ClientException extends Exception {
		public ClientException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	class Factory {
		/**
		 * The messaging builders open their JMS connection at once, so a bad provider URL fails
		 * here rather than at the first receive.
		 */
		public static ForReps buildRepsMessagingClient(MessagingConf.ForReps conf, IStatusListWriteOnDisk islw) throws JMSException, NamingException {
			return new Messaging(conf, islw);
		}

		public static ForAssemblies buildAssembliesMessagingClient(MessagingConf.ForAssemblies conf, IStatusListWriteOnDisk islw) throws JMSException, NamingException {
			return new Messaging(conf, islw);
		}

		public static ForReps buildRepsTaskListClient(String taskListPath, IStatusListWriteOnDisk islw) {
			return new TaskList(new File(taskListPath, TaskList.REPS), islw);
		}

		public static ForAssemblies buildAssembliesTaskListClient(String taskListPath, IStatusListWriteOnDisk islw) {
			return new TaskList(new File(taskListPath, TaskList.ASSEMBLIES), islw);
		}
	}

	abstract class Base implements ForReps, ForAssemblies {
		private final IStatusListWriteOnDisk islw;

		protected Base(IStatusListWriteOnDisk islw) {
			this.islw = islw;
		}

		protected abstract byte[] receiveBytes() throws JMSException, ClientException;

		@Override
		public MessageWrapper.ForReps receiveFromRepQueue() throws JMSException, MessagingException, ClientException {
			// The cast holds only when the bytes carry a reps message, and an assemblies message
			// here throws ClassCastException.
			return (MessageWrapper.ForReps) receive();
		}

		@Override
		public MessageWrapper.ForAssemblies receiveFromAssemblyQueue() throws JMSException, MessagingException, ClientException {
			return (MessageWrapper.ForAssemblies) receive();
		}

		private MessageWrapper receive() throws JMSException, MessagingException, ClientException {
			final byte[] bytes = receiveBytes();
			// null means nothing arrived within RECEIVE_WAIT_MS and is passed straight up to the
			// caller.
			if (bytes == null)
				return null;
			final MessageWrapper mw = MessageWrapper.fromBytes(bytes);
			MQLClientSide.log.logger.info("Received message {} with {}.", mw.id, mw.computeMessageWrapperContent());
			for (IDerivedObjectTask task : mw.getContent()) {
				try {
					// For a task with both actions the map is {OCTREE=IN_WORK, TWODTHB=IN_WORK}.
					islw.update(task.getPhyid(), AnswerMessageWrapper.getAndFillStatusMapForActions(AnswerMessageWrapper.ThumbnailRepStatus.IN_WORK, task.getFCSParams().actions), mw.tenant, mw.isAssembly);
				} catch (StatusListException e) {
					MQLClientSide.log.logger.error("For message {}, cannot mark {} IN_WORK in the status list : ", mw.id, task.getPhyid(), e);
				}
			}
			return mw;
		}
	}

	/**
	 * A queue reached through JNDI, with the broker's own initial context factory.
	 */
	class JmsQueue implements AutoCloseable {
		final Connection connection;
		final Session session;
		final Queue queue;

		JmsQueue(MessagingConf conf) throws JMSException, NamingException {
			final Hashtable<String, String> env = new Hashtable<>();
			// The queue.<name> entry makes ActiveMQ's JNDI context bind a queue of that name,
			// which the lookup below finds.
			env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
			env.put(javax.naming.Context.PROVIDER_URL, conf.providerUrl);
			env.put("queue." + conf.queueName, conf.queueName);
			final InitialContext jndi = new InitialContext(env);
			try {
				queue = (Queue) jndi.lookup(conf.queueName);
				// ConnectionFactory is the name under which ActiveMQ's JNDI context binds its
				// factory.
				connection = ((ConnectionFactory) jndi.lookup("ConnectionFactory")).createConnection();
			} finally {
				// The JNDI context is closed on success or failure, and the connection outlives
				// it.
				jndi.close();
			}
			connection.start();
			// The connection is started so the consumer can receive. The session is non-transacted
			// and auto-acknowledge, so a message counts as consumed once receive returns it, even
			// if parsing it fails later.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		}

		@Override
		public void close() {
			try {
				// Closing the connection also closes its session and the consumer or producer made
				// from it.
				connection.close();
			} catch (JMSException e) {
				MQLClientSide.log.logger.warn("Failed to close the connection to queue {} : ", queue, e);
			}
		}
	}

	class Messaging extends Base {
		private final JmsQueue jms;
		private final MessageConsumer consumer;

		Messaging(MessagingConf conf, IStatusListWriteOnDisk islw) throws JMSException, NamingException {
			super(islw);
			jms = new JmsQueue(conf);
			consumer = jms.session.createConsumer(jms.queue);
		}

		@Override
		protected byte[] receiveBytes() throws JMSException {
			final Message message = consumer.receive(RECEIVE_WAIT_MS);
			if (message == null)
				return null;
			// Only BytesMessages are expected, and any other kind fails this cast.
			final BytesMessage bm = (BytesMessage) message;
			// getBodyLength returns a long, and the cast to int requires the body to fit in an
			// int.
			final byte[] bytes = new byte[(int) bm.getBodyLength()];
			bm.readBytes(bytes);
			return bytes;
		}

		@Override
		public void close() {
			jms.close();
		}
	}

	/**
	 * The task list: one file per message in a folder, taken oldest first and deleted once read.
	 */
	class TaskList extends Base {
		public static final String REPS = "reps";
		public static final String ASSEMBLIES = "assemblies";
		private final File folder;

		TaskList(File folder, IStatusListWriteOnDisk islw) {
			super(islw);
			this.folder = folder;
		}

		@Override
		protected byte[] receiveBytes() throws ClientException {
			// Dot files and subfolders are never taken.
			final File[] files = folder.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
			try {
				if (files == null || files.length == 0) {
					Thread.sleep(RECEIVE_WAIT_MS);
					return null;
				}
				// Files sort by path name, so files[0] is the name that sorts first.
				Arrays.sort(files);
				final byte[] bytes = Files.readAllBytes(files[0].toPath());
				// The file is deleted only after a full read. If the delete fails, a
				// ClientException is thrown and the same file is read again on the next call.
				Files.delete(files[0].toPath());
				return bytes;
			} catch (IOException | InterruptedException e) {
				throw new ClientException("Cannot take a message from task list " + folder, e);
			}
		}

		@Override
		public void close() {
		}
	}
}
