/*
 * Reads and writes the messaging and tasklist settings kept as properties on the database page
 * SDSO, using MQL commands run through a connected Context. connect builds that Context from a BBD
 * environment, and every other method needs it already connected. The tasklist URL read by
 * ForTasklist decides whether dispatchRepMessageBetweenTasklistAndMessagingQueue posts a rep
 * message to the tasklist servlet. ForMessaging turns the broker URL and the queue names into
 * MessagingConf objects. ForTasklist.main is a command-line tool that reads or sets the tasklist
 * URL.
 */
package com.calnera.search.index.helper;

import com.lanvebex.bbdenv.BBD;
import com.lanvebex.bbdenv.BBDEnvUtils;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.MessagingConf;

import java.io.BufferedReader;
import java.io.IOException;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreedQueueConfUtils {

	/**
	 * Used by ForTasklist; dispatchRepMessageBetweenTasklistAndMessagingQueue logs through its own
	 * logger parameter instead, which hides this field.
	 */
	static final Logger logger = LoggerFactory.getLogger(ThreedQueueConfUtils.class);

	/**
	 * The user and clear password come from the environment; the caller owns the returned Context
	 * and must close it, as main does with try-with-resources.
	 */
	public static Context connect(BBD.Env env) throws MatrixException, BBDEnvUtils.BBDEnvException {
		final Context ctx = new Context("");
		ctx.setUser(env.getStrProp(BBD.Env.Props.USER));
		ctx.setPassword(env.getClearPwd());
		ctx.connect();
		return ctx;
	}

	/**
	 * Any failure, such as a missing page, a missing URL or a database error, is swallowed and
	 * reported as false, so errors look the same as "no tasklist configured".
	 */
	public static boolean weAreUsingTaskList(final Context ctx) throws MatrixException {
		String url = null;
		try{
			url = ForTasklist.getTaskListURL(ctx);
		}catch(Exception e){
			// quiet
		}
		return url != null && !url.isEmpty();
	}

	/**
	 * Sends only when a tasklist URL is configured; otherwise it returns without sending anything.
	 */
	public static void dispatchRepMessageBetweenTasklistAndMessagingQueue(final MessageWrapper.ForReps msg, final Context ctx, final Logger logger)
			throws MatrixException, IOException, ISender.SenderException {
		if (weAreUsingTaskList(ctx))
		{
			logger.info("About to send message with id {} to the tasklist servlet.", msg.id);
			// The URL is read from the database again here, and this read can throw, unlike the
			// check above.
			ISender.Factory.buildRepsTaskListSender(ForTasklist.getTaskListURL(ctx)).sendMessageToRepQueue(msg);
		}
	}

	/**
	 * The value of a property of a database page, or null when it is empty.
	 */
	public static String getPageProperty(final Context ctx, final String page, final String property) throws MatrixException, IOException {
		// Only the first line of the command output is read; with no output at all, readLine gives
		// null.
		return new BufferedReader(MQLCommand.runCommandStream(ctx, "print page " + page + " select property[" + property + "].value dump |")).readLine();
	}

	/**
	 * The messaging settings, kept on page SDSO: messaging.url (the broker), messaging.repqueue and
	 * messaging.asmqueue.
	 */
	static public class ForMessaging {

		/**
		 * Turns both null and empty into an IOException that names the missing property, so the
		 * MessagingConf constructors never receive an empty value.
		 */
		private static String get(final Context ctx, final String property) throws MatrixException, IOException {
			final String value = getPageProperty(ctx, "SDSO", property);
			if (value == null || value.isEmpty())
				throw new IOException("Page SDSO doesnt contain " + property + " !");
			return value;
		}

		public static MessagingConf.ForReps getMessagingConfForReps(final Context ctx) throws MatrixException, IOException {
			// Two separate page reads; the broker URL is read before the queue name.
			return new MessagingConf.ForReps(get(ctx, "messaging.url"), get(ctx, "messaging.repqueue"));
		}

		public static MessagingConf.ForAssemblies getMessagingConfForAssemblies(final Context ctx) throws MatrixException, IOException {
			return new MessagingConf.ForAssemblies(get(ctx, "messaging.url"), get(ctx, "messaging.asmqueue"));
		}
	}

	static public class ForTasklist {

		private final static String tasklist_exists_statement = "list page SDSO";
		private final static String tasklist_url_statement = "print page SDSO select property[tasklist.url].value dump |";
		private final static String add_page = "add page SDSO";
		private final static String set_url = "mod page SDSO add property tasklist.url value @@value@@";

		private static String taskListURL = null;

		public static String getTaskListURL(final Context ctx) throws MatrixException, IOException{
			// Locking on the class serializes concurrent reads of the page.
			synchronized(ForTasklist.class){

				if (taskListURL != null)
					return taskListURL;

				// check that the page exists in the DB
				String pages = new BufferedReader(MQLCommand.runCommandStream(ctx, tasklist_exists_statement)).readLine();
				// A non-empty first line from "list page SDSO" is taken to mean the page exists.
				if (pages != null && !pages.isEmpty()){
					// Page exists, let's read the URL :
					String url = new BufferedReader(MQLCommand.runCommandStream(ctx, tasklist_url_statement)).readLine();
					// A missing property gets its own message, so it can be told apart from a
					// missing page.
					if (url == null || url.isEmpty()){
						throw new IOException("Page SDSO doesnt contain tl URL !");
					}
					return url;
				}else{
					throw new IOException("Page SDSO not found in the db !");
				}
			}
		}

		public static void setTaskListURL(final Context ctx, final String url) throws MatrixException{

			// ensure page exists in the database :
			try{
				// Creating the page fails with MatrixException when it already exists; that case
				// is logged and ignored so the property write below still runs.
				MQLCommand.runCommandStream(ctx, add_page);
			}catch(MatrixException e){
				logger.debug("page already exists");
			}

			MQLCommand.runCommandStream(ctx, set_url.replace("@@value@@", url));
		}

		public static void main(final String [] args) throws BBDEnvUtils.BBDEnvException, MatrixException, IOException {

			// Only 2 or 3 arguments are accepted; each mode then checks its exact count.
			if (args.length != 2 && args.length != 3){
				System.out.println("This program writes or reads the tasklist URL in the database.");
				System.out.println("Usage: java -cp $classpath com.calnera.search.index.helper.ThreedQueueConfUtils.ForTasklist mode bbdenvpath additional_args.");
				System.out.println("Mode 0 : read the URL.");
				System.out.println("Mode 1 (additional_args = urlvalue) : create or overwrite the existing URL with the provided one. The url passed must be the full url (including the servlet context), not just hostname + port.");
				return;
			}

			// A non-numeric mode throws NumberFormatException; a number other than 0 or 1 reaches
			// the empty default and ends with no output.
			switch(Short.parseShort(args[0])){
			case 0 : {
				if (args.length != 2){
					System.out.println("Mode 0 : bbdenvpath expected.");
					return;
				}
				// The Context is closed by try-with-resources before System.exit runs.
				try(Context ctx = connect(BBD.load(args[1]))){
					System.out.println("-------- CURRENT TASKLIST URL --------");
					try{
						System.out.println(ForTasklist.getTaskListURL(ctx));
					}catch(MatrixException | IOException e){
						logger.debug("page doesn't exist");
						System.out.println("No tasklist URL set at the moment.");
					}
				}
				System.exit(0);
				break;
			}
			case 1 : {
				if (args.length != 3){
					System.out.println("Mode 1 : bbdenvpath and urlvalue expected.");
					return;
				}
				try(Context ctx = connect(BBD.load(args[1]))){
					ForTasklist.setTaskListURL(ctx, args[2]);
					System.out.println("-------- NEW TASKLIST URL --------");
					// Reading the value back shows what was stored, and it throws if the write did
					// not take effect.
					System.out.println(ForTasklist.getTaskListURL(ctx));
				}
				System.exit(0);
				break;
			}
			default : {

			}
			}

		}
	}
}
