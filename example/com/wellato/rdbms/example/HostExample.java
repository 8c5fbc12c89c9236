/*
 * Drives the database adapter from the host's side twice over the same arguments. The first pass
 * uses the annotated connection manager and metadata explorer directly. The second uses the
 * classic callback-based adapter, and every one of its calls is turned into a blocking wait. Each
 * pass lists groups, finds the named table under the named group, fetches its details and prints
 * its rows to the given stream, and each releases its connections in a finally block. In the
 * classic pass, await and handler bridge each callback into a CompletableFuture with a 30-second
 * limit.
 */
package com.wellato.rdbms.example;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.wellato.adapter.DataAdapter;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.UserProfile;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.controller.TableController;
import com.wellato.rdbms.metadata.AnnotatedMetadataExplorer;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.RDBMSAnnotatedGroup;

/**
 * Plays the host: connects to a database through both entry styles of the adapter, lists the
 * groups and a group's tables, describes one table and prints its rows.
 * Arguments: JDBC driver class, URL, user, password, group (catalog or schema), table.
 */
public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        // Exactly six arguments are needed; any other count prints the usage line and exits with
        // status 2 before any connection is attempted.
        if (args.length != 6) {
            System.err.println("arguments: <driver class> <JDBC URL> <user> <password> <group> <table>");
            System.exit(2);
        }
        run(args[0], args[1], args[2], args[3], args[4], args[5], System.out);
    }

    public static void run(String driver, String url, String user, String password, String group, String table,
            PrintStream out) throws Exception {
        // The annotated adapter: the host injects the connection inputs, then calls @Initialize.
        AnnotatedJDBCConnectionManager manager = new AnnotatedJDBCConnectionManager();
        manager.setJdbcClass(driver);
        manager.setJdbcUrl(url);
        manager.setUserId(user);
        manager.setPassword(password);
        manager.intialize();
        // The try opens only after intialize has returned, so destroy runs only for a manager that
        // got that far; an exception from intialize propagates without it.
        try {
            AnnotatedMetadataExplorer explorer = new AnnotatedMetadataExplorer();
            // The groups are only printed; the group argument is not checked against this list.
            for (RDBMSAnnotatedGroup each : explorer.getAllGroups(manager)) {
                out.println("annotated group: " + each.getName());
            }
            // The explorer gets a new node with only its name set, not one of the listed groups.
            RDBMSAnnotatedGroup node = new RDBMSAnnotatedGroup();
            node.setName(group);
            AnnotatedTable described = null;
            // Every table is printed, and the loop never breaks, so if several tables share the
            // name the last one is the one described.
            for (AnnotatedTable each : explorer.getTablesInTheGroup(manager, node)) {
                out.println("annotated table: " + each.getName());
                if (each.getName().equals(table)) {
                    described = each;
                }
            }
            // A missing table ends the run here, after the finally has destroyed the manager, so
            // the classic pass never starts.
            if (described == null) {
                throw new IllegalArgumentException("no table " + table + " in " + group);
            }
            // No result is taken from this call; readTable is handed the same described object
            // afterwards.
            explorer.fetchDetails(manager, described);
            EntityList rows = new TableController().readTable(described, new Criteria(), new Context(), manager);
            rows.getEntities().forEach(row -> out.println("annotated row: " + row));
        } finally {
            manager.destroy();
        }

        // The classic adapter: every call answers through a handler on the adapter's worker.
        RDBMSDataAdapter adapter = new RDBMSDataAdapter();
        ConnectionProperties properties = new ConnectionProperties();
        properties.setProperty("jdbc_driver", driver);
        properties.setProperty("jdbc_address", url);
        // Typed Context because handler is asked for the context initialize answers with, not its
        // result; the following calls all reuse that context.
        CompletableFuture<Context> initialized = new CompletableFuture<>();
        adapter.initialize(properties, null, handler(initialized, true));
        // Waits at most 30 seconds: a timeout raises TimeoutException, and an onError surfaces as
        // an ExecutionException wrapping the DataAdapterException. A failure here comes before the
        // try, so destroy is not called.
        Context context = initialized.get(30, TimeUnit.SECONDS);
        try {
            // The explicit type argument fixes T for the lambda so its handler matches login's;
            // the returned profile is discarded.
            HostExample.<UserProfile>await(h -> adapter.login(user, password, context, h));
            MetadataExplorer explorer = adapter.getMetaDataExplorer();
            // Explores from the root for the group by name, then under that group node for the
            // table; find throws if either is absent.
            Metadata groupNode = find(await(h -> explorer.explore(context, new Criteria(), h)), group);
            Metadata tableNode = find(await(h -> explorer.explore(context, new Criteria(), groupNode, h)), table);
            // The cast assumes the named node is a table and fails with ClassCastException for any
            // other kind of node.
            EntityMetadata described = (EntityMetadata) HostExample.<Metadata>await(
                    h -> explorer.fetchDetails(context, tableNode, h));
            EntityList rows = await(h -> adapter.read(described, new Criteria(), context, h));
            rows.getEntities().forEach(row -> out.println("classic row: " + row));
        } finally {
            // Runs even when a lookup or the read failed; if destroy itself fails or times out,
            // its exception replaces any thrown from the try.
            HostExample.<DataAdapter>await(h -> adapter.destroy(context, h));
        }
    }

    /**
     * Returns the first node whose name matches exactly, case included; calling equals on name
     * keeps a node with a null name from throwing.
     */
    private static Metadata find(List<Metadata> nodes, String name) {
        return nodes.stream().filter(node -> name.equals(node.getName())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no " + name));
    }

    /**
     * Lets await hand its own handler to whichever adapter method the lambda calls; a
     * DataAdapterException thrown synchronously leaves await before it waits.
     */
    private interface Call<T> {
        void run(AsyncHandler<T> handler) throws DataAdapterException;
    }

    /**
     * The future holds Object so that one handler builder serves every call, and the unchecked
     * cast to T is fixed by the caller's type argument.
     */
    private static <T> T await(Call<T> call) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        call.run(handler(done, false));
        @SuppressWarnings("unchecked")
        T result = (T) done.get(30, TimeUnit.SECONDS);
        return result;
    }

    /** A handler that completes the future with the result, or with the answering context. */
    @SuppressWarnings("unchecked")
    private static <T, R> AsyncHandler<T> handler(CompletableFuture<R> done, boolean wantContext) {
        return new AsyncHandler<T>() {
            @Override
            public void onSuccess(T result, Context context) {
                // With wantContext the result is dropped and the context completes the future
                // instead; the cast to R is unchecked, so R must match what is chosen.
                done.complete((R) (wantContext ? context : result));
            }

            @Override
            public void onError(DataAdapterException exception, Context context) {
                // Errors complete the future exceptionally whatever wantContext is, so get
                // rethrows them wrapped in an ExecutionException.
                done.completeExceptionally(exception);
            }
        };
    }
}
