/*
 * Runs the last step of a message: within one database transaction it writes, for each
 * representation, stream descriptors for the upload formats whose conversion was not KO, stamped
 * with a watermark value. The answer, the representations and a derived frame context are fixed at
 * construction by RemoteExecAction. call() runs the update, closes the context and returns no
 * further steps. A database error on one representation marks only that one KO, while a failure
 * starting or ending the transaction marks all of them KO.
 */
package com.lanvebex.thbbuilderclient.runnablesteps;

import com.lanvebex.derived_object.StreamDescriptorForThumbnails;
import com.lanvebex.derived_object.logger.Log;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.thbbuilderclient.StepCallableWrapper;
import com.lanvebex.thbbuilderclient.statusList.IStatusListWriteOnDisk;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class UpdateStreamDescriptorsAction extends DerivedObjectsCallable {

	public final Context ctx;
	public final String correlationId;
	public final AnswerMessageWrapper amw;
	public final List<? extends IHasConvertActions> thbreps;
	public final String tenant;

	public UpdateStreamDescriptorsAction(AnswerMessageWrapper amw, Context ctx,
			final List<? extends IHasConvertActions> thbreps, final IStatusListWriteOnDisk islw, boolean isAssembly, String tenant,
										 String correlationId) throws MatrixException {
		super(StepCallableWrapper.Steps.LAST, isAssembly, islw);
		this.amw = amw;
		this.thbreps = thbreps;
		this.tenant = tenant;
		// Frame context named from the class and message id, derived from the previous step's
		// context; call() closes it.
		this.ctx = ctx.getFrameContext(this.getClass().getSimpleName() + amw.messageid);
		this.correlationId = correlationId;
	}

	@Override
	public StepCallableWrapper.StepResult call() throws Exception {
		this.updateStreamDescriptors(this.amw, this.ctx, this.thbreps);
		this.ctx.close();
		return new StepCallableWrapper.StepResult(Collections.emptyList(), this.step);
	}

	/**
	 * Updates the stream descriptors of the representations with the successful uploads of the answer.
	 */
	protected void updateStreamDescriptors(final AnswerMessageWrapper amw, final Context ctx,
			final List<? extends IHasConvertActions> localreps) {
		MQLClientSide.log.perfo(Log.PerfoSteps.READAMW, amw.messageid);
		// allOK and hasAtLeastOneOK only drive logging; the descriptor updates below check each
		// action with isKO.
		final boolean allOK = amw.allOK();
		if (allOK) {
			MQLClientSide.log.logger.info("Status OK for everything in message of messageid {}.", amw.messageid);
		} else {
			MQLClientSide.log.logger.info("Message of messageid {} has some reps with non OK status.", amw.messageid);
		}
		if (!amw.hasAtLeastOneOK()) {
			MQLClientSide.log.logger.info("No status OK received in message of messageid {}.", amw.messageid);
		}
		MQLClientSide.log.perfo(Log.PerfoSteps.READAMW, amw.messageid);

		MQLClientSide.log.perfo(Log.PerfoSteps.LOGANDSDUPDATE, amw.messageid);
		// 1 transaction to update all representations
		try {
			IndexingFilesActionXLUtils.startTransaction(ctx);
			for (final IHasConvertActions rep : localreps) {
				final String kind = this.isAssembly ? "assembly" : "rep";
				if (!allOK) {
					// Per-rep status logging runs only when the answer is not all OK.
					if (amw.okFor(rep.getCorrelationId(), amw.messageid)) {
						MQLClientSide.log.logger.debug("Status OK for all the streams of {} of phyid {}, messageid {}.", kind,
								rep.getPhyid(), rep.getMessageId());
					} else {// either not found or KO
						MQLClientSide.log.log(amw, rep.getPhyid());
					}
				}
				// Reps with no convert actions that use the watermark mechanism are skipped
				// entirely.
				if (rep.getConvertActionsWithWMSMecanism().isEmpty()) {
					continue;
				}

				try {
					final BusinessObject repDO = new BusinessObject("PLMDerivedObjRepresentation", rep.getPhyid(), "",
							IndexingFilesActionXLUtils.constVault.toString());
					// Assemblies use the current time in seconds, so 12345678 ms gives 12345;
					// other reps must be CompleteRep and use their stored cgrwms.
					final String cgrwms = this.isAssembly ? Long.toString(System.currentTimeMillis()/1000) : ((IHasConvertActions.CompleteRep)rep).streamInfos.cgrwms;
					// update sd only if there are upload streams
					if (!rep.getUploadActions().isEmpty()) {
						// The current descriptors are read once per rep and edited in memory; each
						// write saves the whole list into the attribute.
						final ArrayList<StreamDescriptorForThumbnails> streamdescs = StreamDescriptorForThumbnails
								.fromAttributeValue(repDO
										.select(ctx, IndexingFilesActionXLUtils.selectStreamDesc)
										.getSelectData("attribute[StreamDescriptors].value"));
						for (final AnswerMessageWrapper.ConvertActions action : rep.getUploadActions()) {
							if (amw.isKO(rep.getCorrelationId(), action)) {
								MQLClientSide.log.logger.warn(
										"Status KO for stream {} of {} of phyid {}, messageid {}. Not updating sd.",
										action, kind, rep.getPhyid(), rep.getMessageId());
								continue;
							}
							boolean updateOrAdd = false;
							boolean hasfound = false;
							// update the stream
							for (final StreamDescriptorForThumbnails sd : streamdescs) {
								// A descriptor with a matching format is replaced when the rep is
								// an assembly or its stamp differs from cgrwms; with the same
								// stamp it is kept and nothing is written. Removing and then
								// breaking at once keeps the for-each from hitting
								// ConcurrentModificationException.
								if (sd.format.toString().equals(action.format)) {
									hasfound = true;
									if (this.isAssembly || !sd.watermarkstamp.equals(cgrwms)) {
										updateOrAdd = true;
										streamdescs.remove(sd);
										break;
									}
									break;
								}
							}
							// no stream descriptor for this format or has a match but a different watermark stamp
							if (!hasfound || updateOrAdd) {
								// Appends a new descriptor, saves the whole list and sets the
								// object's description to the message correlation ID, once for
								// each changed action.
								streamdescs.add(IndexingFilesActionXLUtils.getStreamDesc(cgrwms,
										action.format));
								repDO.setAttributeValue(ctx, "StreamDescriptors",
										StreamDescriptorForThumbnails.toAttributeValue(streamdescs));
								repDO.setDescription(ctx, correlationId);
								repDO.update(ctx);

							}
						}
						// OCTREE conversions also record the stamp of the last octree.
						if (rep.getConvertActionsWithWMSMecanism().contains(AnswerMessageWrapper.ConvertActions.OCTREE)) {
							repDO.setAttributeValue(ctx, "PLMDerivedObjRepresentation.V_CGRWMSOfLastOctree", cgrwms);	
						}
					}
				} catch (final MatrixException e) {
					MQLClientSide.log.logger.error("For messageid {}, rep {}, MCS doesn't want to update streamdescriptor",
							rep.getMessageId(), rep.getPhyid(), e);
					// Only this rep's upload actions are marked KO; the loop goes on with the next
					// rep inside the same transaction.
					IndexingFilesActionXLForReps.updateStatusListWithKORep(this.islw, rep.getPhyid(), rep.getUploadActions(), amw.messageid,
							AnswerMessageWrapper.ThumbnailRepStatus.E_KO_DB_CALL_FAILED, this.tenant, this.isAssembly);
				}
			}
			IndexingFilesActionXLUtils.endTransaction(ctx, MQLClientSide.log.logger);
		} catch (final MatrixException e) {
			MQLClientSide.log.logger.error(
					"For messageid {}, MCS doesn't want to update streamdescriptors (start or end transaction issue) : ",
					amw.messageid, e);

			// Starting or ending the transaction failed, so every rep in the list is marked KO.
			IndexingFilesActionXLForReps.updateStatusListWithKOReps(this.islw, localreps, amw.messageid,
					AnswerMessageWrapper.ThumbnailRepStatus.E_KO_DB_CALL_FAILED, true, this.tenant, this.isAssembly);
		}
		MQLClientSide.log.perfo(Log.PerfoSteps.LOGANDSDUPDATE, amw.messageid);
		}//updateStreamDescriptors


}
