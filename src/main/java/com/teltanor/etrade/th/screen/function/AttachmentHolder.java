/*
 * Bundles a detail view with one of its notices, so the download path can read the notice and
 * reach the view's activity.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.SessionInfoPacket;

final class AttachmentHolder {
	final NewsDetailView		owner;
	final SessionInfoPacket.Notice	attachment;
	
	AttachmentHolder(NewsDetailView owner, SessionInfoPacket.Notice attachment) {
		this.owner = owner;
		this.attachment = attachment;
	}
}
