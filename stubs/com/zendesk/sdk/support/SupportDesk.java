// Stand-in for the Zendesk support service and its contact screen: tickets (a message with custom fields)
// are kept in memory for the process; the support team's replies come in through addReply and count as
// unread until the contact screen, which shows them, is opened.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.zendesk.sdk.model.request.CustomField;

import java.util.ArrayList;
import java.util.List;

public class SupportDesk
{
    public static class Ticket
    {
        private final String message;
        private final List<CustomField> fields;

        Ticket(String message, List<CustomField> fields)
        {
            this.message = message;
            this.fields = new ArrayList<>(fields);
        }

        public String getMessage()
        {
            return message;
        }

        public List<CustomField> getFields()
        {
            return fields;
        }
    }

    private final List<Ticket> tickets = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    private int readReplies;

    public synchronized void submitTicket(String message, List<CustomField> fields)
    {
        tickets.add(new Ticket(message, fields));
    }

    public synchronized List<Ticket> getTickets()
    {
        return new ArrayList<>(tickets);
    }

    /** The support team answers. */
    public synchronized void addReply(String reply)
    {
        replies.add(reply);
    }

    public synchronized int getUnreadCount()
    {
        return replies.size() - readReplies;
    }

    /** The contact screen: the replies so far, a box for a new message and Send, which files it as a ticket with the fields. */
    public void showContactScreen(Activity activity, final List<CustomField> fields)
    {
        final EditText input = new EditText(activity);
        String answers;
        synchronized (this)
        {
            answers = TextUtils.join("\n\n", replies);
            readReplies = replies.size();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Support")
                .setMessage(answers)
                .setView(input)
                .setPositiveButton("Send", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        submitTicket(input.getText().toString(), fields);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
