// Stand-in for the JNIOR device's (JANOS runtime) mail composer: send() writes the composed mail to
// the system log instead of handing it to a mail server.
package com.dallelor.system;

public class MailComposer {
    private String[] _to, _cc, _bcc;
    private String _subject, _attachment, _message;

    public void setToAddress(String[] to) { _to = to; }

    public void setCcAddress(String[] cc) { _cc = cc; }

    public void setBccAddress(String[] bcc) { _bcc = bcc; }

    public void setSubject(String subject) { _subject = subject; }

    public void setAttachment(String attachment) { _attachment = attachment; }

    public void setMessage(String message) { _message = message; }

    public void send() {
        StringBuilder sb = new StringBuilder("mail sent:\n");
        sb.append("To: ").append(join(_to)).append('\n');
        sb.append("Cc: ").append(join(_cc)).append('\n');
        sb.append("Bcc: ").append(join(_bcc)).append('\n');
        sb.append("Subject: ").append(_subject == null ? "" : _subject).append('\n');
        if (_attachment != null)
            sb.append("Attachment: ").append(_attachment).append('\n');
        sb.append('\n').append(_message == null ? "" : _message);
        JANOS.syslog(sb.toString());
    }

    private static String join(String[] addresses) {
        return addresses == null ? "" : String.join(", ", addresses);
    }
}
