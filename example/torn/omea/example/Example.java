/*
 * Declares two pools in one shared metadata: teams with a name, and people with a name and a
 * reference to a team. It then starts a server on a free port, registers the store service with
 * two teams and three people, and connects a caching client context to that service over
 * localhost. The window is built on the Swing event thread from one set model over the people. A
 * content model gives each person a "title" (its name) and an "info" (its team's name), and a
 * sorted list model feeds both a table and a list. The button commits a new person on a background
 * thread.
 */
package torn.omea.example;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ServerSocket;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.sets.SimpleSetModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SwingModels;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultServer;
import torn.omea.net.GenericServer;
import torn.omea.net.User;
import torn.omea.stub.OmeaStoreService;

/**
 * The whole stack in one window: a server with the stand-in Omea store holding teams and people, a client
 * context on it, and the people in a table and a list. "Add a person" commits a transaction; its notice
 * brings the new person into both.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		ContextMetaData meta = new ContextMetaData();
		final SimplePool teams = new SimplePool(meta, "team").addAttribute("name", String.class);
		final SimplePool people = new SimplePool(meta, "person").addAttribute("name", String.class).addReference("team", "team");

		// Binding to port 0 lets the system pick a free port; the probe is closed so that the
		// server can bind the same number.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		DefaultServer server = new DefaultServer(port, new GenericServer.Delegate() {
			public User performAuthorization(Call call) {
				return null;
			}
		});
		OmeaStoreService store = new OmeaStoreService(server, "store", meta);
		// The service is registered as "store", the same name the client context asks for below.
		server.setServiceProvider("store", store);
		// Keys are small integers; Ann and Eve reference team 1 (Red) and Bob team 2 (Blue), each
		// reference being an id made by the teams pool.
		store.put(object(teams, 1, "Red", null));
		store.put(object(teams, 2, "Blue", null));
		store.put(object(people, 1, "Ann", teams.createId(1)));
		store.put(object(people, 2, "Bob", teams.createId(2)));
		store.put(object(people, 3, "Eve", teams.createId(1)));

		final ObjectCacheContext context = new ObjectCacheContext(
				new OmeaServiceClient(new DefaultClient("localhost", port, null), "store", meta));

		// Every Swing component is created and shown on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				show(context, people, teams);
			}
		});
	}

	/**
	 * Builds a permanent object, one that counts as stored, with the given key; the team slot is
	 * set only when a team is given, so teams have no "team" slot.
	 */
	private static OmeaObject object(SimplePool pool, int key, String name, Object team) {
		OmeaObject object = new OmeaObject(pool.createId(key), true);
		object.set("name", name);
		if (team != null)
			object.set("team", team);
		return object;
	}

	private static void show(final ObjectCacheContext context, final SimplePool people, final SimplePool teams) {
		SimpleSetModel set = new SimpleSetModel(context, new FixedQuery(people, true));
		OmeaContentModel content = new OmeaContentModel(set, context);
		content.add("title", OmeaFunctions.attribute(people, "name"));
		// Chains a reference and an attribute: for Ann the reference gives team id 1, and the
		// attribute reads that team's "name", "Red".
		content.add("info", new Attribute(OmeaFunctions.reference(people, "team"), "name"));
		// Orders the people by their title, ascending.
		SetBasedListModel list = new SetBasedListModel(set, content.extractSlot("title"), Comparators.default_ascending);

		ColumnsConfiguration columns = new ColumnsConfiguration();
		columns.add("title", "Name");
		columns.add("info", "Team");
		JTable table = new JTable(SwingModels.createSortableTable(list, content, columns));
		JScrollPane tablePane = new JScrollPane(table);
		new TableSelector(table, tablePane, list, null);

		// The list shares the table's list model and content, so both show the same people.
		JList jlist = new JList(SwingModels.createList(list, content));
		jlist.setCellRenderer(SwingModels.createListRenderer(content));
		JScrollPane listPane = new JScrollPane(jlist);
		new ListSelector(jlist, listPane, list, null);

		JButton add = new JButton("Add a person");
		add.addActionListener(new ActionListener() {
			private int added = 0;

			public void actionPerformed(ActionEvent e) {
				// The counter lives on the event thread; name and team are fixed here, before the
				// thread starts. The team alternates: the first click gives 1 + 1 % 2 = 2 (Blue),
				// the second 1 + 2 % 2 = 1 (Red).
				added++;
				final String name = "Newcomer " + added;
				final Object team = teams.createId(1 + added % 2);
				// The transaction runs on its own thread, so the network calls do not block the
				// event thread.
				new Thread() {
					public void run() {
						try {
							IsolatedContext transaction = context.createTransaction();
							OmeaObject person = transaction.buildTransitoryObject(new FixedQuery(people, true));
							// The new object is made permanent so that committing the transaction
							// stores it.
							person.setPermanent(true);
							person.set("name", name);
							person.set("team", team);
							transaction.updateObjects(Collections.singleton(person));
							transaction.commitAndClose().confirmNoticeDelivered();
						} catch (OmeaException ex) {
							// A failure is only printed; the views stay as they were.
							ex.printStackTrace();
						}
					}
				}.start();
			}
		});

		// Table and list sit side by side in the frame's center, with the button below them.
		JPanel panes = new JPanel(new GridLayout(1, 2));
		panes.add(tablePane);
		panes.add(listPane);
		JFrame frame = new JFrame("Omea example");
		frame.add(panes);
		frame.add(add, BorderLayout.SOUTH);
		frame.setSize(560, 260);
		// Closing the window ends the JVM, and with it the server.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
