/*
 * Runs the second step of a thumbnail-conversion message for one store and location. It invokes a
 * method of a fixed class remotely, turns the returned map into an answer and records that answer
 * in the on-disk status list. It then prunes the failed uploads and confirms the checkin of the
 * rest. call() drives callRemoteExec, which uses handleFailures and getAllFCSNotOK; when an answer
 * other than the empty one comes back, call() hands it, the context and the representations to an
 * UpdateStreamDescriptorsAction as the next step. Each failure path marks representations KO in
 * the status list and yields the empty answer, so no next step is scheduled.
 */
package com.lanvebex.thbbuilderclient.runnablesteps;

import com.lanvebex.derived_object.FileActionUtils;
import com.lanvebex.derived_object.logger.Log;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.StepCallableWrapper;
import com.lanvebex.thbbuilderclient.StoreLocation;
import com.lanvebex.thbbuilderclient.statusList.IStatusListWriteOnDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;
import com.calnera.fcs.mcs.Checkin;
import com.calnera.fcs.mcs.Exec;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;
import com.calnera.search.index.file.IndexingFilesXLBlockingForThumnbails;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

public class RemoteExecAction extends DerivedObjectsCallable {
	/**
	 * Fully qualified name of the class whose method the remote exec invokes; callRemoteExec
	 * passes it to JPOInvocationParams.
	 */
	protected static final String FCStoFSFclazz = "com.calnera.search.index.file.IndexingFilesXLBlockingForThumnbails";
	private final StoreLocation sl;
	private final String messageid;
	private final Context ctx;
	private final List<BusinessObjectProxy> derivedbops;
	private final String[] args;
	private final List<? extends IHasConvertActions> thbreps;
	private final String tenant, correlationId;

	/**
	 * Name of the method called remotely on that class; a subclass can override it to call another
	 * method with the same constructor args and arguments.
	 */
	protected String getRemoteExecMethod() {
		return "remoteExec";
	}

	public RemoteExecAction(final Context ctx, final MessageWrapper msgwrapper, final StoreLocation sl,
			final List<BusinessObjectProxy> derivedbops, final String[] args,
			final List<? extends IHasConvertActions> thbreps, final IStatusListWriteOnDisk islw)
			throws MatrixException {
		super(StepCallableWrapper.Steps.SECOND, msgwrapper.isAssembly, islw);
		this.sl = sl;
		// Each action works on its own frame context, named from the class, message id and store
		// location; call() closes it when done.
		this.ctx = ctx.getFrameContext(this.getClass().getSimpleName() + msgwrapper.id + sl.toString());
		this.messageid = msgwrapper.id;
		this.derivedbops = derivedbops;
		this.args = args;
		this.thbreps = thbreps;
		this.tenant = msgwrapper.tenant;
		this.correlationId = msgwrapper.correlationId;
	}

	@Override
	public String getExecLocation() {
		// Joins store and location with no separator, so store S1 and location L2 give S1L2.
		return sl.store + sl.location;
	}

	@Override
	public StepCallableWrapper.StepResult call() {
		// Stays empty unless an answer arrives and the next step can be built, so an empty result
		// ends processing of this message here.
		final Collection<DerivedObjectsCallable> todo = new ArrayList<>();

		// Call the remote exec and update the status list
		final AnswerMessageWrapper amw = this.callRemoteExec(this.ctx, this.sl, this.derivedbops, this.args);

		// callRemoteExec returns the empty answer on every failure path, after it has already
		// marked the reps KO, so nothing more is done for them here.
		if (!amw.equals(AnswerMessageWrapper.EMPTY_AMW)) {
			MQLClientSide.log.logger.info(
					"-------------------------------------------------[STEPS] For messageid {}, received answer from FCS (location {}, store {}) with {} task status.",
					this.messageid, this.sl.location, this.sl.store, amw.answers.size());

			MQLClientSide.log.statusReceived(amw.answers.size());

			// now spawn the callable in charge of updating the SDs in MCS
			try {
				// The next step derives its own frame context from this.ctx in its constructor, so
				// it must be built before this.ctx is closed below.
				todo.add(new UpdateStreamDescriptorsAction(amw, this.ctx, this.thbreps, this.islw, this.isAssembly,
						this.tenant, this.correlationId));
			} catch (MatrixException e) {
				MQLClientSide.log.logger.error("For messageid {}, failed to retrieve new thread safe context for next step : ",
						amw.messageid, e);
				// If that context can't be obtained, the reps are marked KO for a failed DB
				// connection and no next step is queued.
				IndexingFilesActionXLForReps.updateStatusListWithKOReps(this.islw, this.thbreps, amw.messageid,
						AnswerMessageWrapper.ThumbnailRepStatus.E_KO_DB_CONNECTION_FAILED, false, this.tenant,
						this.isAssembly);
			}

		}
		this.ctx.close();

		return new StepCallableWrapper.StepResult(todo, this.step);
	}

	/**
	 * Calls the remote exec on the FCS, updates the status list and confirms the checkin of the successful uploads.
	 * Returns the empty answer if the remote exec failed.
	 */
	protected AnswerMessageWrapper callRemoteExec(final Context ctx, final StoreLocation sl,
			final List<BusinessObjectProxy> bops, final String[] args) {
		AnswerMessageWrapper amw = AnswerMessageWrapper.EMPTY_AMW;
		try {
			MQLClientSide.log.perfo(Log.PerfoSteps.CALLREMOTEEXEC,
					" on location " + sl.location + ", store " + sl.store + ".", this.messageid);
			// The constructor args for the remote class come from the crawler configuration for
			// this store and location.
			final String[] constructorArgs = IndexingFilesActionXLUtils.getConstructorArgsForRemoteExec(ctx, sl.store,
					sl.location, (CrawlerConfig) Config.getInstance(ctx, Config.ConfigType.CrawlerConfig));
			final JPOInvocationParams jpo = new JPOInvocationParams(FCStoFSFclazz, constructorArgs,
					this.getRemoteExecMethod(), args, null);
			// The remote call returns a map of strings; it is converted to the answer and also
			// supplies the RECEIPT_KEY used for the checkin.
			@SuppressWarnings("unchecked")
			final HashMap<String, String> res = (HashMap<String, String>) Exec.doIt(ctx, null, sl.store, sl.location,
					jpo);

			amw = IndexingFilesXLBlockingForThumnbails.convertStrToRemoteExecAnswer(res);
			MQLClientSide.log.perfo(Log.PerfoSteps.CALLREMOTEEXEC, this.messageid);

			// Update status list on disk before the checkin
			MQLClientSide.log.perfo(Log.PerfoSteps.STATUSLISTUPDATEAFTERREMOTEEXEC, this.messageid);
			// A status list failure is only logged, so the checkin still goes ahead.
			try {
				islw.update(amw, this.tenant, this.isAssembly);
			} catch (final StatusListException e) {
				MQLClientSide.log.logger.error("For message {}, error while submitting the amw to the status list : ", amw.messageid,
						e);
			}
			MQLClientSide.log.perfo(Log.PerfoSteps.STATUSLISTUPDATEAFTERREMOTEEXEC, this.messageid);

			MQLClientSide.log.perfo(Log.PerfoSteps.CHECKINCONFIRMATION, this.messageid);
			// Checkin is attempted only when the answer reports at least one successful FCS job;
			// otherwise bops are left unpruned and nothing is checked in.
			if (amw.hasAtLeastOneFCSOK()) {
				// Prunes bops before the checkin so that only uploads reported OK are confirmed;
				// this changes the caller's list, here derivedbops.
				this.handleFailures(amw, bops);

				try {
					// bops must be an ArrayList; any other list throws ClassCastException, which
					// the outer catch treats as FCS down.
					Checkin.doIt(ctx, res.get("RECEIPT_KEY"), (ArrayList<BusinessObjectProxy>) bops,
							true);
				} catch (final MatrixException e) {
					MQLClientSide.log.logger.error("For message id {} FCS doesn't want to checkin :", this.messageid, e);
					IndexingFilesActionXLForReps.updateStatusListWithKOReps(this.islw, this.thbreps, this.messageid,
							AnswerMessageWrapper.ThumbnailRepStatus.E_KO_FCS_DOWN, true, this.tenant, this.isAssembly);
					// Nothing was checked in, so no stream descriptor is written for it.
					amw = AnswerMessageWrapper.EMPTY_AMW;
				}
			} else {
				MQLClientSide.log.logger.debug(
						"No conversion job which leads to an upload was successful for messageid {}, giving up checkin.",
						amw.messageid);
			}
			MQLClientSide.log.perfo(Log.PerfoSteps.CHECKINCONFIRMATION, this.messageid);
		} catch (final Exception e) {
			MQLClientSide.log.logger.error(
					"For message id {} FCS doesn't want to remote exec. Message processing is aborted : ",
					this.messageid, e);
			IndexingFilesActionXLForReps.updateStatusListWithKOReps(this.islw, this.thbreps, this.messageid,
					AnswerMessageWrapper.ThumbnailRepStatus.E_KO_FCS_DOWN, false, this.tenant, this.isAssembly);
			amw = AnswerMessageWrapper.EMPTY_AMW;
		}
		return amw;
	}

	/**
	 * Removes from bops the streams whose upload is missing from the answer or not OK.
	 */
	private void handleFailures(final AnswerMessageWrapper amw, final List<BusinessObjectProxy> bops) {
		// For each collected name, every bop whose correlation ID equals it is removed through the
		// iterator, which keeps the loop from throwing ConcurrentModificationException.
		for (final String correlationidFCSKo : this.getAllFCSNotOK(this.thbreps, amw)) {
			for (final Iterator<BusinessObjectProxy> iterator = bops.iterator(); iterator.hasNext();) {
				final BusinessObjectProxy bop = iterator.next();
				if (bop.getCorelationID().equals(correlationidFCSKo)) {
					MQLClientSide.log.logger.debug("For message {}, removing stream with id {} from upload bops", amw.messageid,
							correlationidFCSKo);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Collects a rep's action when the answer has no entry for the rep's correlation ID or that
	 * entry's result for the action is not OK. For example, a rep with two upload actions and no
	 * answer entry yields two names, one per format.
	 */
	private List<String> getAllFCSNotOK(final List<? extends IHasConvertActions> thbreps,
			final AnswerMessageWrapper amw) {
		final List<String> res = new ArrayList<>();
		// Collects the upload file names of every stream missing from the answer or not OK
		for (final IHasConvertActions irep : thbreps) {
			for (final AnswerMessageWrapper.ConvertActions action : irep.getUploadActions()) {
				if (!amw.answers.containsKey(irep.getCorrelationId())
						|| !amw.answers.get(irep.getCorrelationId()).get(action).isOK()) {
					res.add(FileActionUtils.computeUploadDerivedObjFileName(irep.getPLMDerivedObjPhysicalid(),
							action.format));
				}
			}
		}
		return res;
	}

}
