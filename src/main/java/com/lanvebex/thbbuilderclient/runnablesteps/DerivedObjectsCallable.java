/*
 * Defines the step tasks that turn a message of representation tasks into derived-object uploads.
 * The shared base fixes the step label, the assembly flag and the status list. The first-step
 * variant works on the message's tasks in stages. It drops formats that are already up to date,
 * checks physical ids and resolves a store and location for each task. It then creates or reuses
 * the derived-object records in one transaction and builds upload proxies grouped by store.
 * Finally it fetches check-in and checkout tickets and packs the remote-execution arguments,
 * reporting each failed action to the status list under the message's tenant. Derived-object ids
 * found during creation are saved on the tasks, so building the arguments after creation is what
 * lets the parameter map carry them.
 */
package com.lanvebex.thbbuilderclient.runnablesteps;

import com.lanvebex.bbdenv.BBD;
import com.lanvebex.bbdenv.BBDEnvUtils;
import com.lanvebex.derived_object.ENV_VARIABLES;
import com.lanvebex.derived_object.FileActionUtils;
import com.lanvebex.derived_object.logger.Log;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.StepCallableWrapper;
import com.lanvebex.thbbuilderclient.StoreLocation;
import com.lanvebex.thbbuilderclient.statusList.IStatusListWriteOnDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;
import com.calnera.fcs.mcs.Checkout;
import com.calnera.fcs.mcs.PreCheckin;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;

/**
 * A step runner producing a StepResult; the step, the assembly flag and the status-list writer are
 * set once here and shared by every subclass for status updates.
 */
public abstract class DerivedObjectsCallable implements Callable<StepCallableWrapper.StepResult>{

	/**
	 * Holds the export strings of the pre-check-in and checkout tickets built by retrieveTickets;
	 * getRemoteExecArgs places them at positions 1 and 2 of its argument array.
	 */
	public static class Tickets {

		public final String checkin;
		public final String checkout;

		public Tickets(String in, String out) {
			checkin = in;
			checkout = out;
		}
	}

	/**
	 * Not final, so a subclass can report a location other than "local".
	 */
	public String getExecLocation() {
		return "local";
	}

	public final StepCallableWrapper.Steps step;
	public final boolean isAssembly;

	public final IStatusListWriteOnDisk islw;

	public DerivedObjectsCallable(StepCallableWrapper.Steps step, boolean isAssembly, IStatusListWriteOnDisk islw) {
		this.step = step;
		this.isAssembly = isAssembly;
		this.islw = islw;
	}

	/**
	 * Always runs as Steps.FIRST; the message it keeps supplies the tenant and id used in every
	 * status update and log line below.
	 */
	public static abstract class FirstStep extends DerivedObjectsCallable{

		public final MessageWrapper mw;
		public final BBD.Env bbdenv;

		public FirstStep(MessageWrapper mw, IStatusListWriteOnDisk islw, boolean isAssembly, BBD.Env bbdenv) {
			super(StepCallableWrapper.Steps.FIRST, isAssembly, islw);
			this.mw = mw;
			this.bbdenv = bbdenv;
			MQLClientSide.log.logger.info("Starting " + this.getClass().getSimpleName() + " with " + mw.computeMessageWrapperContent() + " to process, message id {}.", mw.id);
		}

		/**
		 * Totals the upload actions across the tasks, for example tasks with 2 and 3 upload
		 * actions give 5; an empty list gives 0.
		 */
		protected int computeULSize(List<? extends IHasConvertActions> list) {

			int res = 0;

			for (IHasConvertActions task : list) {
				res += task.getUploadActions().size();

			}

			return res;
		}

		/**
		 * Runs only when IGNORE_UPTODATE_PLMDERIVEDOBJS is off; when it is on, the format stays in
		 * the convert actions and is processed again. A failed status-list write is only logged,
		 * and the format stays removed.
		 */
		protected void handleUptodateFormat(IHasConvertActions task, AnswerMessageWrapper.ConvertActions convertact) {

			if (!ENV_VARIABLES.IGNORE_UPTODATE_PLMDERIVEDOBJS.isEnabled) {

				//the representation is already up to date, so the format is dropped from the convert actions
				MQLClientSide.log.logger.debug("Format {} from object {} from message {} is already up to date, skipping.", convertact, task.getPhyid(),task.getMessageId());
				task.getConvertActions().remove(convertact);

				try {
					islw.update(task.getPhyid(), convertact, AnswerMessageWrapper.ThumbnailRepStatus.XCV_OK , mw.tenant, isAssembly);
				} catch (StatusListException e) {
					MQLClientSide.log.logger.error("For object {} from message {} , statuslist update fails : ",task.getPhyid(),task.getMessageId(),  e);
				}
			}
		}

		/**
		 * Builds the select from the two names, so format "fmt" and file "part.cgr" give
		 * "format2[fmt].file[part.cgr].store". A null or empty store raises
		 * NoCGRStreamDescException instead of returning a partial location; otherwise the
		 * preferred location for that store is looked up.
		 */
		public static StoreLocation getStoreLocation(Context context, BusinessObjectWithSelect bows, String partialFilename, String completeRepFormat) throws IndexingFilesActionXLUtils.NoCGRStreamDescException {

			//get store
			String store = bows.getSelectData("format2.file.store".replace("format2", "format2["+completeRepFormat+"]").replace("file.", "file["+partialFilename+"]."));
			if (store == null || store.isEmpty()) {
				throw new IndexingFilesActionXLUtils.NoCGRStreamDescException();
			}

			String location = IndexingFilesActionXLUtils.getPreferredLocation(context, bows, partialFilename, completeRepFormat, store, MQLClientSide.log.logger);

			return new StoreLocation(store, location);
		}

		/**
		 * A missing or unusable stream description gives E_KO_UNSUITABLE_STREAMDESC and a warning;
		 * any other exception gives E_KO_DB_CALL_FAILED and an error with the stack trace. Either
		 * way, every action in the task's FCS parameters is marked KO.
		 */
		protected void handleExceptionOrNullCGRStreamDesc(Exception e, IDerivedObjectTask task, String tenant) {

			AnswerMessageWrapper.ThumbnailRepStatus status = e instanceof IndexingFilesActionXLUtils.NoCGRStreamDescException ? AnswerMessageWrapper.ThumbnailRepStatus.E_KO_UNSUITABLE_STREAMDESC : AnswerMessageWrapper.ThumbnailRepStatus.E_KO_DB_CALL_FAILED;

			if (IndexingFilesActionXLUtils.NoCGRStreamDescException.class.isInstance(e)) {
				MQLClientSide.log.logger.warn("Unable to get correct streamdesc for current physicalid : {}, skipping.", task.getPhyid());
			} else {
				MQLClientSide.log.logger.error("Unable to get correct streamdesc for current physicalid : {}, skipping : ", task.getPhyid(), e);
			}

			IndexingFilesActionXLForReps.updateStatusListWithKORep(islw, task.getPhyid(), task.getFCSParams().actions, mw.id, status, tenant, isAssembly);
		}

		/**
		 * Returns false and marks all the task's FCS actions E_KO_PHYID_NOT_IN_DB when the
		 * physical id has no selected attributes; callers are expected to skip the task then.
		 */
		protected boolean checkPhyid(Map<String, BusinessObjectWithSelect> repAttributes,IDerivedObjectTask task) {
			if (!repAttributes.containsKey(task.getPhyid())) {
				MQLClientSide.log.logger.error("Current physicalid : " + task.getPhyid() + " not found in repAttributes, skipping.");
				IndexingFilesActionXLForReps.updateStatusListWithKORep(islw, task.getPhyid(), task.getFCSParams().actions, mw.id, AnswerMessageWrapper.ThumbnailRepStatus.E_KO_PHYID_NOT_IN_DB, mw.tenant, isAssembly);
				return false;
			}

			return true;
		}

		/**
		 * Builds one proxy per representation, keyed by its correlation id, then asks for a
		 * pre-check-in ticket sized by nstreams at the store and location and a checkout ticket
		 * covering all proxies. Any MatrixException is passed to the caller.
		 */
		protected Tickets retrieveTickets(Context context, StoreLocation sl, Iterable<? extends IHasConvertActions.CompleteRep> reps, int nstreams) throws MatrixException{

			List<BusinessObjectProxy> boplist = new ArrayList<BusinessObjectProxy>();

			for (IHasConvertActions.CompleteRep cr: reps) {

				BusinessObjectProxy bop = new BusinessObjectProxy(cr.physicalid, cr.streamInfos.format, cr.streamInfos.filename, cr.getCorrelationId(), false, false);

				bop.setCorelationID(cr.getCorrelationId());
				boplist.add(bop);
			}

			TicketWrapper preCheckinTicket = PreCheckin.doIt(context, sl.store, sl.location, null, nstreams);
			TicketWrapper checkoutTicket = Checkout.doIt(context, false, "", null, sl.location, boplist, true, true);

			return new Tickets(preCheckinTicket.getExportString(), checkoutTicket.getExportString());
		}

		/**
		 * Reads back the derived object's physical id from the database and stores it on the task,
		 * then adds one upload proxy per upload action under the given store. Each proxy's
		 * correlation id is its computed file name.
		 */
		protected void createUploadBopAndPutItInMap(BusinessObject plmderivedobj, Context context, IHasConvertActions task, Map<StoreLocation, List<BusinessObjectProxy>> map, StoreLocation store) throws MatrixException {

			BusinessObjectWithSelect bows = plmderivedobj.select(context, IndexingFilesActionXLUtils.selectPhyid);
			String verifiedPLMDerivedObjPhyid = bows.getSelectData("physicalid");
			task.setPLMDerivedObjPhysicalid(verifiedPLMDerivedObjPhyid);

			for (AnswerMessageWrapper.ConvertActions action: task.getUploadActions()) {

				String filename = FileActionUtils.computeUploadDerivedObjFileName(verifiedPLMDerivedObjPhyid, action.format);
				String path = FileActionUtils.computeUploadDerivedObjFilePath(verifiedPLMDerivedObjPhyid, action.format);

				BusinessObjectProxy boptoupload = new BusinessObjectProxy(verifiedPLMDerivedObjPhyid, action.format, filename, path, false, false);
				boptoupload.setCorelationID(filename);

				IndexingFilesActionXLUtils.putInListMap(map, store, boptoupload );
			}
		}

		/**
		 * Layout: 0 log path, 1 check-in ticket, 2 checkout ticket, 3 tenant, 4 message id, 5 and
		 * 6 the packed parameter map. If the configured FCS log path can't be read, the platform
		 * default output directory is used instead.
		 */
		protected String[] getRemoteExecArgs(Context context, DerivedObjectsCallable.Tickets tickets, List<? extends IHasConvertActions> tasks) {

			String[] result = new String[IndexingFilesActionXLForReps.N_REMOTE_EXEC_ARGS];
			String fcsLogPath;

			try {
				fcsLogPath = bbdenv.getStrProp(BBD.Env.Props.FCS_LOGS_PATH);
			} catch (BBDEnvUtils.BBDEnvException e) {
				fcsLogPath = Log.getDefaultCrossPlatformOutputDirectory(true);
			}
			result[0] = fcsLogPath;
			result[1] = tickets.checkin;
			result[2] = tickets.checkout;
			result[3] = mw.tenant;
			result[4] = mw.id;
			String[] packedArgs = fillFCSParamsMap(context, tasks);
			result[5] = packedArgs[0];
			result[6] = packedArgs[1];

			return result;
		}

		/**
		 * The map is keyed by each task's correlation id, so a repeated id keeps only the last
		 * task's parameters. Derived-object ids are added only for tasks that have one, and the
		 * FCS-side configuration goes into the same map. If packing fails the error is logged and
		 * both returned entries stay null.
		 */
		private String[] fillFCSParamsMap(Context context, List<? extends IHasConvertActions> tasks) {

			Map map = new HashMap();

			for (IHasConvertActions task : tasks) {
				map.put(task.getCorrelationId(), task.getFCSParams());

				if (task.getPLMDerivedObjPhysicalid() != null) {
					FileActionUtils.putPLMDerivedObjIdInMap(map, task.getPhyid(), task.getPLMDerivedObjPhysicalid());
				}
			}

			bbdenv.getFCSSideConf().putInMap(map);

			String[] result = new String[2];

			try {
				String[] packedArgs = JPO.packArgsRemote(new Object[] { map });

				result[0] = packedArgs[0];
				result[1] = packedArgs[1];
			} catch (Exception e) {
				MQLClientSide.log.logger.error("For message id {}, can't serialize FCSParamsMap : ", mw.id,e);
			}

			return result;
		}

		/**
		 * Decides what to do with a derived object that already exists; returning true skips the
		 * task. The iterators and the map are passed so the implementation can drop the current
		 * task or store while the caller is still iterating.
		 */
		protected abstract boolean handleExistingPLMDerivedObj(Context context, BusinessObject plmderivedobj, IHasConvertActions task, StoreLocation sl, Iterator<StoreLocation> it1, Iterator<? extends IHasConvertActions> it2, Map<StoreLocation, List<? extends IHasConvertActions>> reps) throws MatrixException;

		/**
		 * All creations run in a single transaction, and the result groups the upload proxies by
		 * store. The same map of reps is also pruned: tasks whose convert actions end up empty are
		 * removed from it.
		 */
		protected Map<StoreLocation,List<BusinessObjectProxy>> createPLMDerivedObjsAndBopsForUpload(Context context, Map<StoreLocation, List<? extends IHasConvertActions>> reps) {

			MQLClientSide.log.perfo(Log.PerfoSteps.CREATEPLMDERIVEDOBJSANDBOPS, mw.id);

			Map<StoreLocation,List<BusinessObjectProxy>> result = new HashMap<StoreLocation, List<BusinessObjectProxy>>();

			try {

				IndexingFilesActionXLUtils.startTransaction(context);

				for (Iterator<StoreLocation> it1 = reps.keySet().iterator(); it1.hasNext();) {
					StoreLocation currentStore = it1.next();

					for (Iterator<? extends IHasConvertActions> it2 = reps.get(currentStore).iterator(); it2.hasNext();) {
						IHasConvertActions task = it2.next();

						//only if there are actions that lead to upload with wms mecanism
						if (task.getConvertActionsWithWMSMecanism().isEmpty()) {
							continue;
						}

						String originalFilePhysicalId = task.getPhyid();
						// The derived object is identified by the original file's physical id as
						// its name, with an empty revision, in the fixed vault; that is what the
						// existence test looks up.
						BusinessObject plmderivedobj = new BusinessObject("PLMDerivedObjRepresentation", originalFilePhysicalId, "", IndexingFilesActionXLUtils.constVault.toString());

						try {
							//if there is no derived object associated to this file : we create it
							if (!plmderivedobj.exists(context)) {

								// A new object gets the type's first policy and records which file
								// it was derived from.
								plmderivedobj.create(context, IndexingFilesActionXLUtils.constPLMDerivedType.getPolicies(context).get(0).toString());
								plmderivedobj.setAttributeValue(context, "PLMDerivedObjRepresentation.V_DerivedOf", originalFilePhysicalId);

							} else if (handleExistingPLMDerivedObj(context, plmderivedobj, task, currentStore, it1, it2, reps)) {
								//we skip the object
								continue;
							}
						} catch (MatrixException mexcep) {

							// A failure here affects only this task: its upload actions are
							// reported KO and removed, and the loop moves on to the next task in
							// the same transaction.
							MQLClientSide.log.logger.error("MCS doesn't want to create derived object for task {} , skipping upload actions : ", originalFilePhysicalId, mexcep);
							IndexingFilesActionXLForReps.updateStatusListWithKORep(islw, task.getPhyid(), task.getUploadActions(), task.getMessageId(), AnswerMessageWrapper.ThumbnailRepStatus.E_KO_DB_CALL_FAILED, mw.tenant, isAssembly);

							task.getConvertActions().removeAll(task.getUploadActions());
							if (task.getConvertActions().isEmpty()) {
								// A task left with no convert actions at all is dropped from its
								// store's list so later steps no longer see it.
								IndexingFilesActionXLUtils.removeFromListMap(reps, currentStore, it1, it2);
							}

							continue;

						}

						// Reached for newly created objects and for existing ones the hook did not
						// skip.
						createUploadBopAndPutItInMap(plmderivedobj, context, task, result, currentStore);

					}
				}

				IndexingFilesActionXLUtils.endTransaction(context, MQLClientSide.log.logger);
			} catch (MatrixException mex) {
				// On any MatrixException from start or end of the transaction, or from a derived
				// object's upload proxies, the transaction is aborted, every task in every
				// store is reported KO for its upload actions, and the returned map is emptied, so
				// no upload proxy from a partly created batch is handed on.
				MQLClientSide.log.logger.error("For messageid {}, MCS doesn't want to create objects (error in start or end transaction). We will skip all convert actions that lead to an upload : ", mw.id, mex);
				try {
					// A failure inside the loop leaves the transaction started; after a failed start or end there is none to abort.
					context.abort();
				} catch (MatrixException noTransaction) {
					MQLClientSide.log.logger.debug("For messageid {}, no transaction to abort.", mw.id);
				}

				// Reports every remaining task in every store as E_KO_DB_CALL_FAILED, including
				// tasks whose proxies were already built.
				for (Map.Entry<StoreLocation, List<? extends IHasConvertActions>> m : reps.entrySet()) {
					IndexingFilesActionXLForReps.updateStatusListWithKOReps(islw, m.getValue(), mw.id, AnswerMessageWrapper.ThumbnailRepStatus.E_KO_DB_CALL_FAILED, true, mw.tenant, isAssembly);
				}

				// Uses the same pruning as the per-task failure path: upload actions are removed,
				// and tasks left with nothing to convert are dropped.
				for (Iterator<StoreLocation> it1 = reps.keySet().iterator(); it1.hasNext();) {
					StoreLocation currentStore = it1.next();

					for (Iterator<? extends IHasConvertActions> it2 = reps.get(currentStore).iterator(); it2.hasNext();) {
						IHasConvertActions task = it2.next();

						task.getConvertActions().removeAll(task.getUploadActions());
						if (task.getConvertActions().isEmpty()) {
							IndexingFilesActionXLUtils.removeFromListMap(reps, currentStore, it1, it2);
						}
					}
				}

				result.clear();
			}

			// Logged again with the same step and message id, so the two entries bracket the
			// method on both the success and the failure path.
			MQLClientSide.log.perfo(Log.PerfoSteps.CREATEPLMDERIVEDOBJSANDBOPS, mw.id);

			return result;
		}
	}
}
