package com.lanvebex.thbbuilderclient.runnablesteps;

import static com.lanvebex.derived_object.logger.MQLClientSide.log;
import static com.calnera.search.index.helper.IndexingFilesActionXLUtils.putInListMap;
import static com.calnera.search.index.helper.IndexingFilesActionXLUtils.removeFromListMap;
import static com.calnera.search.index.helper.IndexingFilesActionXLUtils.selectStreamDescStoreLocationSize;

import com.lanvebex.bbdenv.BBD.Env;
import com.lanvebex.derived_object.logger.Log.PerfoSteps;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailAssembly;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailOccurrence;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteAssembly;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteOcc;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteRep.StreamInfos;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.ThumbnailAssemblyForRemoteExec;
import com.lanvebex.search.index.processor.StructureFormat;
import com.lanvebex.search.indexing.FileDesc;
import com.lanvebex.thbbuilderclient.StepCallableWrapper.StepResult;
import com.lanvebex.thbbuilderclient.StoreLocation;
import com.lanvebex.thbbuilderclient.runnablesteps.DerivedObjectsCallable.FirstStep;
import com.lanvebex.thbbuilderclient.runnablesteps.DerivedObjectsCallable.Tickets;
import com.lanvebex.thbbuilderclient.statusList.IStatusListWriteOnDisk;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils.NoCGRStreamDescException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

/**
 * Multi threading : for assemblies
 * Stagging area for RemoteExecAction. Takes a MessageWrapper.ForAssemblies and run 1st two steps
 * (connection and tickets request)
 *
 */
public class IndexingFilesActionXLForAssemblies extends FirstStep {
	/**
	 * Message narrowed to assemblies; the inherited mw holds the same object and serves the
	 * generic fields (id, tenant, content).
	 */
	protected final MessageWrapper.ForAssemblies assemblymw;
	/**
	 * Ceiling on the summed CGR stream sizes of one assembly, in bytes: 500000000 is about 500 MB.
	 * An assembly above it is reported E_KO_ASSEMBLY_TOO_BIG and never sent on.
	 */
	public static final long MAX_ASM_SIZE_IN_CGR_BYTES = 500000000;

	/**
	 * The true passed to the parent marks this step as an assembly step; isAssembly is then
	 * forwarded to every status list update.
	 */
	public IndexingFilesActionXLForAssemblies(MessageWrapper.ForAssemblies msg, IStatusListWriteOnDisk statusListOnDisk, Env env) {
		super(msg, statusListOnDisk, true, env);
		assemblymw = msg;
	}

	@Override
	public StepResult call() {
		List<DerivedObjectsCallable> nextToDo = new ArrayList<>();
		// The context is closed when the try block ends, so each RemoteExecAction built below must
		// get its own context from ctx; a failure to do so is the MatrixException caught per
		// location.
		try (Context ctx = IndexingFilesActionXLUtils.connectToTenant(mw.tenant)) {
			log.logger.debug("-------------------------------------------------[STEPS] For messageid {}, connected to tenant {}.", mw.id, mw.tenant);
			
			Map<StoreLocation, List<CompleteAssembly>> assembliesSortedByLocation = completeRepsWithDBInfos(ctx); // retrieves all info needed to process the message
			Map bopsList = createPLMDerivedObjsAndBopsForUpload(ctx, (Map) assembliesSortedByLocation); //create new derived objs and bops to upload for each location
			// request tickets
			log.perfo(PerfoSteps.TICKETS, mw.id);
			// One ticket request and one RemoteExecAction per store location. A failure on one
			// location only marks that location's assemblies KO; the other locations still go on.
			for (StoreLocation loc : assembliesSortedByLocation.keySet()) {
				// A set, so an occurrence shared by several assemblies of the same location asks
				// for a ticket only once.
				Set<ThumbnailOccurrence> thbOccs = new HashSet<>();
				for(CompleteAssembly assembly : assembliesSortedByLocation.get(loc)) {
					thbOccs.addAll(assembly.occs);
				}
				try {
					// The upload size is computed from the assemblies, not from the deduplicated
					// occurrence set.
					Tickets tkts = retrieveTickets(ctx, loc, thbOccs, computeULSize(assembliesSortedByLocation.get(loc)));
					try {
						// next step actions
						nextToDo.add(new RemoteExecAction(ctx, mw, loc, (List) bopsList.get(loc), getRemoteExecArgs(assembliesSortedByLocation.get(loc), getRemoteExecArgs(ctx, tkts, assembliesSortedByLocation.get(loc))),assembliesSortedByLocation.get(loc) , islw));
					} catch (MatrixException e) {
						log.logger.error("For messageid {}, failed to retrieve new thread safe context for next step : ", mw.id, e);
						// Only this location's assemblies are marked; the other locations go on.
						IndexingFilesActionXLForReps.updateStatusListWithKOReps(islw, assembliesSortedByLocation.get(loc), mw.id, ThumbnailRepStatus.E_KO_DB_CONNECTION_FAILED, false, mw.tenant, isAssembly);
					}
				} catch (MatrixException e1) {
					log.logger.error("For messageid {}, FCS doesn't want to give tickets", mw.id, e1);
					// Only this location's assemblies with remaining convert actions are marked;
					// those with none are skipped by updateStatusListWithKOReps.
					IndexingFilesActionXLForReps.updateStatusListWithKOReps(islw, assembliesSortedByLocation.get(loc), mw.id, ThumbnailRepStatus.E_KO_FCS_DOWN, false, mw.tenant, isAssembly);
				}
			}
			log.perfo(PerfoSteps.TICKETS, mw.id);

		} catch (MatrixException e2) {
			log.logger.error("[STEPS] For messageid {}, connection to tenant {} failed : ", mw.id, mw.tenant, e2);
			// Connection failed before any rep was read, so every task in the message gets the KO
			// status.
			IndexingFilesActionXLForReps.updateStatusListWithKOTasks(islw, mw.getContent(), mw.id, ThumbnailRepStatus.E_KO_DB_CONNECTION_FAILED, mw.tenant, isAssembly);
		}
		return new StepResult(nextToDo, step);
	}

	/**
	 * The remote exec args for assemblies are the same as those for reps.
	 * We just add the assemblies informations (already in string format).
	 * @param assemblies the assemblies to serialize
	 * @param repArgs the remote exec args for reps
	 * @return the rep args followed by the two packed assembly args
	 */
	private String[] getRemoteExecArgs(List<CompleteAssembly> assemblies, String[] repArgs) {
		// Layout: the N_REMOTE_EXEC_ARGS rep arguments, then the two strings packed from the
		// assemblies. With N_REMOTE_EXEC_ARGS = 7, the array has 9 slots and the assembly data
		// sits at indexes 7 and 8.
		String[] res = new String[IndexingFilesActionXLForReps.N_REMOTE_EXEC_ARGS + 2];
		// repArgs must hold at least N_REMOTE_EXEC_ARGS entries.
		for (short i = 0; i < IndexingFilesActionXLForReps.N_REMOTE_EXEC_ARGS; i++) { // copy first arguments
			res[i] = repArgs[i];
		}
		Object[] args = new Object[] { new ThumbnailAssemblyForRemoteExec(assemblies) }; // extract only needed information
		try {
			String[] packed = JPO.packArgsRemote(args);
			res[IndexingFilesActionXLForReps.N_REMOTE_EXEC_ARGS] = packed[0];
			res[IndexingFilesActionXLForReps.N_REMOTE_EXEC_ARGS + 1] = packed[1];
		} catch (Exception e) {
			// On a packing failure the last two slots stay null and the array is still returned.
			log.logger.error("For message id {}, can't serialize assemblies : ", mw.id, e);
		}
		return res;
	}
	
	/**
	 * This method extract the needed information from the DB and create assemblies.
	 * <br>One occurrence of an assembly is dropped if :
	 * <br> - no object is found in the DB
	 * <br> - it has no CGR stream desc
	 * <br>An assembly is dropped if all its occurrences failed or if its total CGR size exceeds MAX_ASM_SIZE_IN_CGR_BYTES.
	 * @param ctx DS Context
	 */
	private Map<StoreLocation, List<CompleteAssembly>> completeRepsWithDBInfos(Context ctx) {
		log.perfo(PerfoSteps.GROUPEDSELECTQUERYASM, mw.id);
		Map<StoreLocation, List<CompleteAssembly>> assembliesSortedByLocation = new HashMap<>();
		// A set, so an occurrence shared by several assemblies is queried only once in the grouped
		// select.
		Set<ThumbnailOccurrence> allOccs = new HashSet<>();
		// gather all occs
		for (ThumbnailAssembly th : assemblymw.assemblies) {
			allOccs.addAll(th.occs);
		}
		// launch grouped select query
		try {
			Map<String, BusinessObjectWithSelect> rootIdAndBoWS = IndexingFilesActionXLUtils.doAGroupedSelectQuery(ctx, allOccs, selectStreamDescStoreLocationSize);
			log.perfo(PerfoSteps.GROUPEDSELECTQUERYASM, mw.id);

			log.perfo(PerfoSteps.CREATETHBREPSASM, mw.id);
			// for each thumbnail assembly
			for (ThumbnailAssembly assembly : assemblymw.assemblies) {
				// retrieve store and occs data
				List<CompleteOcc> occs = new ArrayList<>();
				// The first occurrence that resolves sets the store location for the whole
				// assembly; the streams of later occurrences are assumed to sit in the same store.
				StoreLocation assemblyLoc = null;
				for (ThumbnailOccurrence occ : assembly.occs) {
					// checkPhyid reports missing objects itself; the occurrence is simply left
					// out.
					if (!checkPhyid(rootIdAndBoWS, occ)) {// if no object was found with this physicalid, continue
						continue;
					}
					try {
						// retrieve the CGR stream for current root
						BusinessObjectWithSelect bows = rootIdAndBoWS.get(occ.physicalid);
						String streamDescs = bows.getSelectData("attribute[StreamDescriptors].value");
						FileDesc streamDescr = StructureFormat.getCgrFileDesc(occ.physicalid, streamDescs); // just the cgr stream to build the thumbnail
						if (streamDescr == null) {
							throw new NoCGRStreamDescException();
						}
						// Builds the select format2[<format>].file[<name>].size for the chosen CGR
						// stream only, e.g. format2[X].file[a.cgr].size.
						String selectFileSize = "format2.file.size".replace("format2", "format2[" + streamDescr.getFormat() + "]");
						selectFileSize = selectFileSize.replace("file.", "file[" + streamDescr.getName() + "].");
						// A non-numeric size value throws here and the occurrence is dropped
						// through the catch below.
						long streamSize = Long.parseLong(bows.getSelectData(selectFileSize)); // file size to compute the total size later
						if (assemblyLoc == null) {
							// retrieve its store and its file path
							assemblyLoc = getStoreLocation(ctx, bows, streamDescr.getName(), streamDescr.getFormat());
						}
						occs.add(new CompleteOcc(new StreamInfos(streamDescr.getFormat(), streamDescr.getName(), streamDescr.getWMS()),occ, mw.id, streamSize));
					} catch (Exception e) { // just skip it, we match the assembly without it
						handleExceptionOrNullCGRStreamDesc(e, occ, mw.tenant);
					}
				}

				if (!occs.isEmpty() && assemblyLoc != null) {
					// compute total assembly size
					Set<CompleteOcc> setOccs = new HashSet<>();
					setOccs.addAll(occs);
					long assemblySize = 0;
					for(CompleteOcc occ : setOccs) {
						assemblySize += occ.streamSize;
					}
					// Strictly greater: an assembly of exactly 500000000 bytes still passes. Its
					// status goes on the root physicalid, not on each occurrence.
					if (assemblySize > MAX_ASM_SIZE_IN_CGR_BYTES) { // if assembly size > max size, set E_KO_ASSEMBLY_TOO_BIG directly on the assembly root
						log.logger.warn("Skipping assembly of root {} : , too big ({} bytes)!", assembly.rootPhysicalid, assemblySize);
						IndexingFilesActionXLForReps.updateStatusListWithKORep(islw, assembly.rootPhysicalid, assembly.getFCSParams().actions, mw.id, ThumbnailRepStatus.E_KO_ASSEMBLY_TOO_BIG, mw.tenant, isAssembly);
						continue;
					}
					// The full occs list, duplicates included, is kept in the assembly; the set
					// above is only used for the size.
					putInListMap(assembliesSortedByLocation, assemblyLoc, new CompleteAssembly(assembly, occs, mw.id)); // add the assembly to the list associated to the current assembly location
				} else {
					log.logger.error("All occurences failed, skipping assembly of root {} : ", assembly.rootPhysicalid);
					IndexingFilesActionXLForReps.updateStatusListWithKORep(islw, assembly.rootPhysicalid, assembly.getFCSParams().actions, mw.id, ThumbnailRepStatus.E_KO_DB_CALL_FAILED, mw.tenant, isAssembly);
				}
			}
			log.perfo(PerfoSteps.CREATETHBREPSASM, mw.id);
		} catch (MatrixException e) {
			log.logger.error("For messageid {}, MCS doesn't want to give us the rep infos", mw.id, e);
			// Grouped query failed: every task in the message is marked KO and an empty map is
			// returned, so no tickets are requested.
			IndexingFilesActionXLForReps.updateStatusListWithKOTasks(islw, mw.getContent(), mw.id, ThumbnailRepStatus.E_KO_DB_CALL_FAILED, mw.tenant, isAssembly);
		}
		return assembliesSortedByLocation;
	}
	
	@Override
	protected boolean handleExistingPLMDerivedObj(Context ctx, BusinessObject plmDerivedObjBo, IHasConvertActions assembly, StoreLocation dstStore,
			Iterator<StoreLocation> storesIterator, Iterator<? extends IHasConvertActions> assembliesIterator, Map<StoreLocation, List<? extends IHasConvertActions>> assembliesList) throws MatrixException {
		// Without a correlation id an existing derived object is never treated as up to date.
		if(null != mw.correlationId && !mw.correlationId.isEmpty()) {
			plmDerivedObjBo.open(ctx);
			String description = plmDerivedObjBo.getDescription(ctx);
			// Skips when the stored description sorts at or above the message's correlation id, by
			// plain string order. It throws if the description is null.
			if(mw.correlationId.compareTo(description) <= 0) {
				log.logger.info("Skip, correlationid {} messageid {} task {}", mw.correlationId, mw.id, assembly.getPhyid());
				for(ConvertActions uploadAction : assembly.getConvertActionsWithWMSMecanism()) {
					handleUptodateFormat(assembly, uploadAction);
				}
				if(assembly.getConvertActions().isEmpty()) {
					// Only when no convert action is left is the assembly removed, through the
					// iterators, from the map being walked.
					removeFromListMap(assembliesList, dstStore, storesIterator, assembliesIterator);
					return true;
				}
			}
			return false;
		} else {
			return false; // no correlation id or correlation id empty --> not skipped
		}
	}
}
