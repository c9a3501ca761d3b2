package com.normenix.mail;

import com.normenix.util.Reloadable;

/** this class represents mime attachment */
	public class MailBody$Attachment {

		private final MailBody owner;

		private String name;

		private String type;

		private byte[] content;

		public MailBody$Attachment( final MailBody owner, final String name,
			final String type, final byte[] content ) {
			int mode = EmailTemplate.mode;
			this.owner = owner;

			this.name = name;
			this.type = type;
			this.content = content;
			if ( Reloadable.reloadingEnabled ) {
			EmailTemplate.mode = ++ mode;
			}
		}

		/** gets the name of this attachment */
		public String getName() {
			return name;
		}

		/** gets mime type of this attachment */
		public String getType() {
			return type;
		}

		/** gets binary content of this attachment */
		public byte[] getContent() {
			return content;
		}
	}
