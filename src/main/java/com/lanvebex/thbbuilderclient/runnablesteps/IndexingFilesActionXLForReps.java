/*
 * Runs the first stage for plain reps that do not belong to an assembly. It connects to the
 * tenant, reads every rep's stream descriptors and store with one grouped query, and groups the
 * usable reps by StoreLocation. It then creates derived objects and bops per location and requests
 * tickets for each location. For every location that gets tickets it queues a RemoteExecAction.
 * Any rep or location that fails is written to the status list through the static helpers below,
 * which the assembly variant also uses.
 */
package com.lanvebex.thbbuilderclient.runnablesteps;

import static com.lanvebex.derived_object.logger.MQLClientSide.log;
import static com.calnera.search.index.helper.IndexingFilesActionXLUtils.putInListMap;
import static com.calnera.search.index.helper.IndexingFilesActionXLUtils.removeFromListMap;
import static com.calnera.search.index.helper.IndexingFilesActionXLUtils.selectCGRWMSOfLastOctree;
import static com.calnera.search.index.helper.IndexingFilesActionXLUtils.selectStreamDesc;
import static com.calnera.search.index.helper.IndexingFilesActionXLUtils.selectStreamDescStoreLocation;

import com.lanvebex.bbdenv.BBD.Env;
import com.lanvebex.derived_object.FCSParams.ForDocuments;
import com.lanvebex.derived_object.FCSParams.ForXCAD;
import com.lanvebex.derived_object.StreamDescriptorForThumbnails;
import com.lanvebex.derived_object.logger.Log.PerfoSteps;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.Rep;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteRep;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteRep.StreamInfos;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.search.index.processor.StructureFormat;
import com.lanvebex.search.indexing.FileDesc;
import com.lanvebex.thbbuilderclient.StepCallableWrapper.StepResult;
import com.lanvebex.thbbuilderclient.StoreLocation;
import com.lanvebex.thbbuilderclient.runnablesteps.DerivedObjectsCallable.FirstStep;
import com.lanvebex.thbbuilderclient.runnablesteps.DerivedObjectsCallable.Tickets;
import com.lanvebex.thbbuilderclient.statusList.IStatusListWriteOnDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils.NoCGRStreamDescException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Multi threading : for simple reps (not part of assemblies)
 * Stagging area for RemoteExecAction. Takes a MessageWrapper.ForReps and run 1st two steps
 * (connection and tickets request)
 *
 */
public class IndexingFilesActionXLForReps extends FirstStep {
	/**
	 * Refers to the same message as mw but typed as ForReps, so the reps list can be reached
	 * without casts.
	 */
	protected final MessageWrapper.ForReps repmw;

	public IndexingFilesActionXLForReps(MessageWrapper.ForReps msg, IStatusListWriteOnDisk statusListOnDisk, Env env) {
		// The assembly variant passes true for this flag.
		super(msg, statusListOnDisk, false, env);
		repmw = msg;
	}

	@Override
	public StepResult call() {
		List<DerivedObjectsCallable> nextToDo = new ArrayList<>();
		// Try-with-resources closes the tenant context when the step ends. If the connection
		// itself fails, every task in the message is marked E_KO_DB_CONNECTION_FAILED.
		try (Context ctx = IndexingFilesActionXLUtils.connectToTenant(mw.tenant)) {
			log.logger.debug("-------------------------------------------------[STEPS] For messageid {}, connected to tenant {}.", mw.id, mw.tenant);
			
			// The DB lookup must run first, because the creation step and ticket requests only see
			// reps that made it into this map. If the grouped query fails, the map is empty and no
			// next step is queued.
			Map<StoreLocation, List<CompleteRep>> repsList = completeRepsWithDBInfos(ctx); // retrieves all info needed to process the message
			// The resulting map is keyed by the same locations and read back per location when
			// building each RemoteExecAction.
			Map bopsList = createPLMDerivedObjsAndBopsForUpload(ctx, (Map) repsList); //create new derived objs and bops to upload for each location
			// request tickets
			log.perfo(PerfoSteps.TICKETS, mw.id);
			// Each location is handled on its own, so a ticket or context failure for one store
			// marks only that store's reps and the loop goes on to the rest.
			for (StoreLocation loc : repsList.keySet()) {
				try {
					// The ticket request is sized by computeULSize over this location's reps only.
					Tickets tkts = retrieveTickets(ctx, loc, repsList.get(loc), computeULSize(repsList.get(loc)));
					try {
						// next step actions
						nextToDo.add(new RemoteExecAction(ctx, mw, loc, (List) bopsList.get(loc), getRemoteExecArgs(ctx, tkts, repsList.get(loc)), repsList.get(loc), islw));
					} catch (MatrixException e) {
						log.logger.error("For message id {}, failed to retrieve new thread safe context for next step : ", mw.id, e);
						// As in the assembly flow, only this location's reps are marked here, not
						// the whole message.
						IndexingFilesActionXLForReps.updateStatusListWithKOReps(islw, repsList.get(loc), mw.id, ThumbnailRepStatus.E_KO_DB_CONNECTION_FAILED, false, mw.tenant, isAssembly);
					}
				} catch (MatrixException e) {
					log.logger.error("For messageid {}, FCS doesn't want to give tickets", mw.id, e);
					// Passing false for isUploadOnly reports the convert actions, and reps with
					// none left are skipped.
					IndexingFilesActionXLForReps.updateStatusListWithKOReps(islw, repsList.get(loc), mw.id, ThumbnailRepStatus.E_KO_FCS_DOWN, false, mw.tenant, isAssembly);
				}
			}
			log.perfo(PerfoSteps.TICKETS, mw.id);
		} catch (MatrixException e2) {
			log.logger.error("-------------------------------------------------[STEPS] For messageid {}, connection to tenant {} failed : ", mw.id, mw.tenant, e2);
			IndexingFilesActionXLForReps.updateStatusListWithKOTasks(islw, mw.getContent(), mw.id, ThumbnailRepStatus.E_KO_DB_CONNECTION_FAILED, mw.tenant, isAssembly);
		}
		// nextToDo holds one RemoteExecAction per location that got tickets; it may be empty.
		return new StepResult(nextToDo, step);
	}

	/**
	 * The count of leading remote exec args for reps. The assembly variant copies exactly this
	 * many and appends two packed entries, 9 slots in all.
	 */
	protected static final short N_REMOTE_EXEC_ARGS = 7;
	
	/**
	 * This method extract the needed information from the DB and create reps.
	 * <br>One rep is dropped if :
	 * <br> - it has no actions
	 * <br> - no object is found in the DB
	 * <br> - it has no stream desc
	 * @param ctx DS Context
	 */
	private Map<StoreLocation, List<CompleteRep>> completeRepsWithDBInfos(Context ctx) {
		// perfo is called in pairs with the same step around each phase: the grouped query here
		// and rep creation at 339 and 362.
		log.perfo(PerfoSteps.GROUPEDSELECTQUERY, mw.id);
		Map<StoreLocation, List<CompleteRep>> repsList = new HashMap<>();
		// launch grouped select query
		try {
			// A single grouped query fetches all reps at once, and the result is looked up by
			// physicalid.
			Map<String, BusinessObjectWithSelect> rootIdAndBoWS = IndexingFilesActionXLUtils.doAGroupedSelectQuery(ctx, repmw.reps, selectStreamDescStoreLocation);
			log.perfo(PerfoSteps.GROUPEDSELECTQUERY, mw.id);

			log.perfo(PerfoSteps.CREATETHBREPS, mw.id);
			for (Rep rep : repmw.reps) {
				// if rep has no actions, skip and put in XCV_OK
				if(rep.fcsParams.actions.isEmpty()) {
					log.logger.warn("Empty actions for current physicalid : " + rep.physicalid + ", skipping.");
					// A rep with no actions is answered at once with XCV_OK through the same
					// status helper, so it never reaches the DB or the next step.
					IndexingFilesActionXLForReps.updateStatusListWithKORep(islw, rep.physicalid, rep.fcsParams.actions, mw.id, ThumbnailRepStatus.XCV_OK, mw.tenant, isAssembly);
					continue;
				}
					
				if (!checkPhyid(rootIdAndBoWS, rep)) {// if no object was found with this physicalid, continue
					continue;
				}
				// Any exception here, including NoCGRStreamDescException from
				// getStreamInfosForRep, drops only this rep; the others in the message go on.
				try {
					String streamDescs = rootIdAndBoWS.get(rep.physicalid).getSelectData("attribute[StreamDescriptors].value");
					// build the stream infos
					StreamInfos streamI = getStreamInfosForRep(rep, streamDescs);
					// retrieve its store and its file path
					StoreLocation location = getStoreLocation(ctx, rootIdAndBoWS.get(rep.physicalid), streamI.filename, streamI.format);
					// Reps are grouped by StoreLocation as a HashMap key, so reps in the same
					// store end up in one list and share one ticket request.
					putInListMap(repsList, location, new CompleteRep(streamI, rep, mw.id));
				} catch (Exception e) {
					handleExceptionOrNullCGRStreamDesc(e, rep, mw.tenant);
				}
			}
			log.perfo(PerfoSteps.CREATETHBREPS, mw.id);
		} catch (MatrixException e) {
			log.logger.error("Unable to get rep infos for messageid {} : ", mw.id, e);
			// A failed grouped query marks every rep of the message E_KO_DB_CALL_FAILED, and the
			// method returns the empty map.
			IndexingFilesActionXLForReps.updateStatusListWithKOTasks(islw, repmw.reps, mw.id, ThumbnailRepStatus.E_KO_DB_CALL_FAILED, mw.tenant, isAssembly);
		}
		return repsList;
	}

	/**
	 * Linear search that returns the first rep whose physicalid matches, or null when none does.
	 */
	protected IHasConvertActions findRepInList(String physicalid, ArrayList<? extends IHasConvertActions> reps) {
		for (IHasConvertActions rep : reps) {
			if (rep.getPhyid().equals(physicalid)) {
				return rep;
			}
		}
		return null;
	}

	/**
	 * Builds one status entry per action, all with errorCode. A StatusListException is logged and
	 * swallowed, so callers go on even when the status could not be saved.
	 */
	public static void updateStatusListWithKORep(IStatusListWriteOnDisk statusListOnDisk, String physicalid, Iterable<ConvertActions> actions, String messageId, ThumbnailRepStatus errorCode, String tenant, boolean isAsm) {
		try {
			statusListOnDisk.update(physicalid, AnswerMessageWrapper.getAndFillStatusMapForActions(errorCode, actions), tenant, isAsm);
		} catch (StatusListException e1) {
			log.logger.error("For message {}, error while submitting ko rep {} to the status list : ", messageId, physicalid, e1);
		}
	}

	/**
	 * Uses each task's originally requested FCS actions, since at this point no convert actions
	 * have been computed.
	 */
	public static void updateStatusListWithKOTasks(IStatusListWriteOnDisk statusListOnDisk, Iterable<? extends IDerivedObjectTask> iterable, String messageId, ThumbnailRepStatus errorCode, String tenant, boolean isAsm) {
		for (IDerivedObjectTask task : iterable) {
			updateStatusListWithKORep(statusListOnDisk, task.getPhyid(), task.getFCSParams().actions, messageId, errorCode, tenant, isAsm);
		}
	}

	/**
	 * Reps with no convert actions left are not reported. When isUploadOnly is true, reps with no
	 * upload actions are also skipped and only upload actions are reported. For example, a rep
	 * with convert actions but an empty upload list is skipped when isUploadOnly is true.
	 */
	public static void updateStatusListWithKOReps(IStatusListWriteOnDisk statusListOnDisk, Iterable<? extends IHasConvertActions> iterable, String messageId, ThumbnailRepStatus errorCode, boolean isUploadOnly, String tenant, boolean isAsm) {
		for (IHasConvertActions rep : iterable) {
			if (rep.getConvertActions().isEmpty() || (isUploadOnly && rep.getUploadActions().isEmpty())) {
				continue;
			}
			updateStatusListWithKORep(statusListOnDisk, rep.getPhyid(), isUploadOnly ? rep.getUploadActions() : rep.getConvertActions(), messageId, errorCode, tenant, isAsm);
		}
	}

	/**
	 * FILE and CADFILE take format and name from their FCS params with an empty WMS, while CGR
	 * parses the rep's stream descriptors. Any other conversion type leaves streamI null and ends
	 * in NoCGRStreamDescException, which the caller treats as a dropped rep.
	 */
	private StreamInfos getStreamInfosForRep(Rep rep, String streamDescs) throws Exception {
		StreamInfos streamI = null;
		switch (rep.fcsParams.conversionType) {
		case FILE:
			streamI = new StreamInfos(((ForDocuments) rep.fcsParams).format, ((ForDocuments) rep.fcsParams).name, "");
			break;
		case CGR:
			FileDesc streamDescr = StructureFormat.getCgrFileDesc(rep.physicalid, streamDescs); // only choose the cgr stream to build the thumbnail
			streamI = new StreamInfos(streamDescr.getFormat(), streamDescr.getName(), streamDescr.getWMS());
			break;
		case CADFILE:
			streamI = new StreamInfos(((ForXCAD) rep.fcsParams).format, ((ForXCAD) rep.fcsParams).name, "");
			break;
		default:
			break;
		}
		if (streamI == null) {
			throw new NoCGRStreamDescException();
		}
		return streamI;
	}
	
	/**
	 * For reps only 
	 * If needed check if each format of an existing PLMDerivedObj from dstStore is still valid (and the streamDesc in case of cgr)
	 * If all the formats are valid, the object is skipped.
	 */
	@Override
	protected boolean handleExistingPLMDerivedObj(Context ctx, BusinessObject plmDerivedObjBo, IHasConvertActions rep, StoreLocation dstStore, Iterator<StoreLocation> storesIterator,
			Iterator<? extends IHasConvertActions> repsIterator, Map<StoreLocation, List<? extends IHasConvertActions>> repsList) throws MatrixException {
		// Stays empty unless the rep has upload actions, in which case the existing object's
		// stream descriptors are parsed into it.
		List<StreamDescriptorForThumbnails> streams = new ArrayList<>();
		// check if each existing valid
		plmDerivedObjBo.open(ctx);
		if (!rep.getUploadActions().isEmpty()) {
			String attribute = plmDerivedObjBo.select(ctx, selectStreamDesc).getSelectData("attribute[StreamDescriptors].value");
			streams = StreamDescriptorForThumbnails.fromAttributeValue(attribute);
			for(ConvertActions uploadAction : rep.getUploadActions()) {
				for(StreamDescriptorForThumbnails stream : streams) {
					// Only the first stream with the action's format is compared: if its watermark
					// stamp matches the rep's CGR WMS, the format counts as up to date; either way
					// the search stops at that stream.
					if(stream.format.toString().equals(uploadAction.format)) {
						if(stream.watermarkstamp.equals(rep.getCGRWMS())) {
							handleUptodateFormat(rep, uploadAction);
						}
						break;
					}
				}
			}
		}
		if (rep.getConvertActionsWithWMSMecanism().contains(ConvertActions.OCTREE) && !rep.getCGRWMS().isEmpty()) {
			// compare the WMS value of the last octree file in the DB with the one in CGR
			String lastOctreeWMS = plmDerivedObjBo.select(ctx, selectCGRWMSOfLastOctree).getSelectData("attribute[PLMDerivedObjRepresentation.V_CGRWMSOfLastOctree].value");
			if (!lastOctreeWMS.isEmpty() && lastOctreeWMS.equals(rep.getCGRWMS())) {
			}
		}
		// Removal goes through the caller's store and rep iterators, so the caller can keep
		// iterating over the map safely. Returning true tells the caller this rep needs no derived
		// object work.
		if (rep.getConvertActions().isEmpty()) {
			// nothing to do => remove it from the list
			removeFromListMap(repsList, dstStore, storesIterator, repsIterator);
			return true;
		}
		return false;
	}
}
