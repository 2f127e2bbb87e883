/*
 * Stores the app's tags, players and table notes in a local SQLite database, and turns rows into
 * Tag, Giocatore and TableNote objects and back. The constructor only builds the inner helper.
 * open() must run before any query, because it assigns the shared db handle that every other
 * method uses, and close() releases that handle through the helper. On first use the helper
 * creates the three tables and seeds seven tags; when an older schema version is found it runs
 * ALTER TABLE steps instead. A player points to its tag by storing the tag's colour string, and
 * reads rebuild that link with one join query per player.
 */
package com.bellatro.pokernoteslive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * Questa classe wrappa i metodi relativi al database.
 * <p>
 * Il db e` suddiviso in tre tabelle: tag ,giocatore e note; la tabella giocatore
 * referenzia la tabella dei tag tramite chiave esterna.
 */
public class DBManager
{
    /**
     * Passed to the helper. A database on the device with a lower stored version goes through
     * onUpgrade, so raising this value needs a matching branch there.
     */
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "poker";

    // TABELLA TAGS
    public static final String TAG_TABLE = "tag";
    /**
     * In the tag table the colour hex string is the primary key, so a tag is identified by its
     * colour and only its name can be edited.
     */
    public static final String TAG_KEY_NOME = "nome";
    public static final String TAG_KEY_COLORE = "colore";

    // TABELLA GIOCATORI
    public static final String GIOCATORE_TABLE = "giocatore";
    public static final String GIOCATORE_KEY_ID = "id";
    public static final String GIOCATORE_KEY_NOME = "nome";
    public static final String GIOCATORE_KEY_NOTEGEN = "noteGen";
    public static final String GIOCATORE_KEY_NOTEPOST = "notePre";
    public static final String GIOCATORE_KEY_NOTEPRE = "notePost";
    /**
     * Holds a tag's colour string rather than a numeric key; NULL means the player has no tag.
     */
    public static final String GIOCATORE_KEY_TAG = "tag";
    public static final String GIOCATORE_KEY_ICONA = "icona";
    public static final String GIOCATORE_KEY_ULTIMOTAVOLO = "ultimoTavolo";
    public static final String GIOCATORE_KEY_SKILLS = "skills";
    public static final String GIOCATORE_KEY_HANDS = "handsPlayed";
    public static final String GIOCATORE_KEY_PREAGGR = "preflopAggr";
    public static final String GIOCATORE_KEY_POSTAGGR = "postflopAggr";
    public static final String GIOCATORE_KEY_SHOWDOWNS = "showdowns";
    /**
     * Holds an absolute file path, which getAllPlayers turns back into a File, or into null when
     * the column is NULL.
     */
    public static final String GIOCATORE_KEY_PICTURE = "picture";

    // TABELLA NOTE
    public static final String NOTE_TABLE = "note";
    /**
     * Primary key of a table note; inserisciNota moves it up by one when it clashes.
     */
    public static final String NOTE_KEY_IDTAVOLO = "idTavolo";
    /**
     * Stored as text written with the static format, so reading it back depends on that pattern.
     */
    public static final String NOTE_KEY_LASTMOD = "lastMod";
    public static final String NOTE_KEY_NOMETAVOLO = "nomeTavolo";
    public static final String NOTE_KEY_NOTA = "nota";
    public static final String NOTE_KEY_BUYIN = "buyin";
    public static final String NOTE_KEY_WINLOSS = "winloss";
    public static final String NOTE_KEY_TIPS = "tips";

    /**
     * The colour is the primary key. This table must exist before the player table is created,
     * because that table references it.
     */
    private static final String SQL_CREATETABLE_TAG = "CREATE TABLE "
            + TAG_TABLE + " (" + TAG_KEY_COLORE + " VARCHAR(10) PRIMARY KEY," + TAG_KEY_NOME
            + " VARCHAR(100) NOT NULL);";
    /**
     * The ADD COLUMN statements below declare the same types and defaults for the skills, hands,
     * aggression, showdowns and picture columns, so a column added here also needs a matching
     * ALTER for upgraded databases.
     */
    private static final String SQL_CREATETABLE_GIOCATORE = "CREATE TABLE "
            + GIOCATORE_TABLE + "(" + GIOCATORE_KEY_ID + " INTEGER PRIMARY KEY,"
            + GIOCATORE_KEY_NOME + " VARCHAR(100) NOT NULL," + GIOCATORE_KEY_NOTEGEN + " TEXT,"
            + GIOCATORE_KEY_NOTEPRE + " TEXT," + GIOCATORE_KEY_NOTEPOST + " TEXT,"
            + GIOCATORE_KEY_TAG + " VARCHAR(10) REFERENCES " + TAG_TABLE + "(" + TAG_KEY_COLORE
            + ") ON DELETE CASCADE ON UPDATE CASCADE," + GIOCATORE_KEY_ULTIMOTAVOLO
            + " VARCHAR(100)," + GIOCATORE_KEY_ICONA
            + " VARCHAR(20) NOT NULL, " + GIOCATORE_KEY_SKILLS + " INTEGER DEFAULT 0, "
            + GIOCATORE_KEY_HANDS + " INTEGER DEFAULT 0, "
            + GIOCATORE_KEY_PREAGGR + " INTEGER DEFAULT 0, "
            + GIOCATORE_KEY_POSTAGGR + " INTEGER DEFAULT 0, "
            + GIOCATORE_KEY_SHOWDOWNS + " INTEGER DEFAULT 0, "
            + GIOCATORE_KEY_PICTURE + " VARCHAR(100)" + ")";
    /**
     * The note id is declared last but is the INTEGER PRIMARY KEY. The money fields default to 0,
     * so a row inserted without them reads back as 0.0.
     */
    private static final String SQL_CREATETABLE_NOTETAVOLO = "CREATE TABLE " + NOTE_TABLE + "("
            + NOTE_KEY_NOTA + " TEXT NOT NULL, " + NOTE_KEY_NOMETAVOLO
            + " VARCHAR(100) NOT NULL, " + NOTE_KEY_LASTMOD + " TEXT NOT NULL, "
            + NOTE_KEY_BUYIN + " DOUBLE DEFAULT 0, " + NOTE_KEY_WINLOSS + " DOUBLE DEFAULT 0, "
            + NOTE_KEY_TIPS + " DOUBLE DEFAULT 0, " + NOTE_KEY_IDTAVOLO + " INTEGER PRIMARY KEY)";

    /**
     * Used only by onUpgrade on tables that already exist. Running one of these when the column is
     * already present makes SQLite raise a duplicate column error.
     */
    private static final String SQL_ADDCOLUMN_SKILLS = "ALTER TABLE " + GIOCATORE_TABLE
            + " ADD COLUMN " + GIOCATORE_KEY_SKILLS + " INTEGER DEFAULT 0;";
    private static final String SQL_ADDCOLUMN_HANDS = "ALTER TABLE " + GIOCATORE_TABLE
            + " ADD COLUMN " + GIOCATORE_KEY_HANDS + " INTEGER DEFAULT 0;";
    private static final String SQL_ADDCOLUMN_PREAGGR = "ALTER TABLE " + GIOCATORE_TABLE
            + " ADD COLUMN " + GIOCATORE_KEY_PREAGGR + " INTEGER DEFAULT 0;";
    private static final String SQL_ADDCOLUMN_POSTAGGR = "ALTER TABLE " + GIOCATORE_TABLE
            + " ADD COLUMN " + GIOCATORE_KEY_POSTAGGR + " INTEGER DEFAULT 0;";
    private static final String SQL_ADDCOLUMN_SHOWDOWNS = "ALTER TABLE " + GIOCATORE_TABLE
            + " ADD COLUMN " + GIOCATORE_KEY_SHOWDOWNS + " INTEGER DEFAULT 0;";
    private static final String SQL_ADDCOLUMN_PICTURE = "ALTER TABLE " + GIOCATORE_TABLE
            + " ADD COLUMN " + GIOCATORE_KEY_PICTURE + " VARCHAR(100);";

    private static final String SQL_ADDCOLUMN_BUYIN = "ALTER TABLE " + NOTE_TABLE
            + " ADD COLUMN " + NOTE_KEY_BUYIN + " DOUBLE DEFAULT 0;";
    private static final String SQL_ADDCOLUMN_WINLOSS = "ALTER TABLE " + NOTE_TABLE
            + " ADD COLUMN " + NOTE_KEY_WINLOSS + " DOUBLE DEFAULT 0;";
    private static final String SQL_ADDCOLUMN_TIPS = "ALTER TABLE " + NOTE_TABLE
            + " ADD COLUMN " + NOTE_KEY_TIPS + " DOUBLE DEFAULT 0;";

    /**
     * Joins tag and player rows on the stored colour for one player id. The tag's nome is
     * qualified because both tables have a nome column, and it is aliased back to nome so that
     * getColumnIndex(TAG_KEY_NOME) finds it. No row comes back when the player's tag column is
     * NULL.
     */
    private static final String SQL_GETTAG_GIOCATORE = "SELECT colore, "
            + TAG_TABLE + "." + TAG_KEY_NOME + " AS nome FROM " + TAG_TABLE + ", " + GIOCATORE_TABLE + " WHERE "
            + TAG_KEY_COLORE + " = " + GIOCATORE_KEY_TAG + " AND " + GIOCATORE_KEY_ID + " = ?";

    // Tag predefinite inserite alla creazione del database
    private static final String SQL_INSERT_TAGS1 = "INSERT INTO tag VALUES ('#FF0000', 'Custom tag 1');";
    /**
     * Like the other seed statements, the positional values follow the tag table's column order:
     * colour first, then name.
     */
    private static final String SQL_INSERT_TAGS2 = "INSERT INTO tag VALUES ('#00FF00', 'Custom tag 2');";
    private static final String SQL_INSERT_TAGS3 = "INSERT INTO tag VALUES ('#0000FF', 'Custom tag 3');";
    private static final String SQL_INSERT_TAGS4 = "INSERT INTO tag VALUES ('#FF8800', 'Custom tag 4');";
    private static final String SQL_INSERT_TAGS5 = "INSERT INTO tag VALUES ('#5200A3', 'Custom tag 5');";
    private static final String SQL_INSERT_TAGS6 = "INSERT INTO tag VALUES ('#663300', 'Custom tag 6');";
    private static final String SQL_INSERT_TAGS7 = "INSERT INTO tag VALUES ('#33CCFF', 'Custom tag 7');";

    /**
     * Set only by open(); until then it is null, so calling any query method first throws a
     * NullPointerException.
     */
    private SQLiteDatabase db;
    private DBHelper dbHelper;

    /**
     * The same pattern both writes and parses lastMod; changing it would send existing rows to the
     * fallback parse in getAllNotes.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    
    public DBManager(Context context)
    {
        // Only prepares the helper; the database file is not opened or created until open() calls
        // getWritableDatabase.
        dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DBManager open()
    {
        try
        {
            // On the first call on a device this creates the file and runs onCreate; when the
            // stored version is below DATABASE_VERSION it runs onUpgrade.
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            // On failure the error is only printed and db keeps its previous value, so the
            // returned object does not show whether opening worked.
            e.printStackTrace();
        }

        // Returning this lets callers chain the calls, as in new DBManager(context).open().
        return this;
    }

    public void close()
    {
        // Closes the database the helper opened; open() must be called again before any further
        // query.
        dbHelper.close();
    }

    /**
     * Puts the "no tag" entry first, then one Tag for each stored row, so with the seven seeded
     * tags the array has eight entries.
     */
    public Tag[] getAllTags()
    {
        LinkedList<Tag> lista = new LinkedList<Tag>();
        lista.add(Tag.NESSUNA_TAG); //la tag Nessuna viene di default nella lista

        // A null column list selects every column; no ordering is requested, so rows come in
        // SQLite's own order.
        Cursor cursor = db.query(TAG_TABLE, null, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String nome = cursor.getString(cursor.getColumnIndex(TAG_KEY_NOME));
            String colore = cursor.getString(cursor.getColumnIndex(TAG_KEY_COLORE));
            // parseColor turns a stored string such as "#FF0000" into a packed int colour. The
            // string is kept as well because it is the key used for updates.
            Tag nuova = new Tag(nome, Color.parseColor(colore), colore);

            lista.add(nuova);
            cursor.moveToNext();
        }

        cursor.close();

        return lista.toArray(new Tag[lista.size()]);
    }

    /**
     * Modifica il nome di un tag
     *
     * @param tag
     *         l'oggetto Tag da modificare
     * @param nuovoNome
     *         il nuovo nome del tag
     */
    public void updateTagName(Tag tag, String nuovoNome)
    {
        // The colour string is the primary key, so it picks exactly one row to rename; a tag whose
        // colour is not stored updates nothing.
        String rgb = tag.getRGB();
        ContentValues values = new ContentValues();
        values.put(TAG_KEY_NOME, nuovoNome);
        db.update(TAG_TABLE, values, TAG_KEY_COLORE + " = ?", new String[]{rgb});
    }

    /**
     * Aggiorna il giocatore se è già presente nel database, altrimenti lo inserisce.
     */
    public void upsertPlayer(Giocatore player)
    {
        // The existence check and the write are two separate statements; the player's id decides
        // which path runs.
        if (playerExistsInDB(player.getID()))
            updatePlayer(player);
        else
            insertPlayer(player);
    }
    
    /**
     * Inserisce un giocatore nel database.
     *
     * @param player
     *         l'oggetto giocatore da inserire
     */
    public void insertPlayer(Giocatore player)
    {
        ContentValues values = new ContentValues();

        // The notes array must hold at least three entries: index 0 is the general note, and
        // indexes 1 and 2 go to the columns named by GIOCATORE_KEY_NOTEPRE and
        // GIOCATORE_KEY_NOTEPOST.
        String[] note = player.getNote();

        // The caller supplies the id. Inserting an id that is already stored fails as a primary
        // key conflict, and insert reports that by returning -1, not by throwing.
        values.put(GIOCATORE_KEY_ID, player.getID());
        values.put(GIOCATORE_KEY_NOME, player.getNome());
        values.put(GIOCATORE_KEY_NOTEGEN, note[0]);
        values.put(GIOCATORE_KEY_NOTEPRE, note[1]);
        values.put(GIOCATORE_KEY_NOTEPOST, note[2]);
        // A colour value of 0 is treated as "no tag". The column is then left out and stays NULL,
        // so the join in getAllPlayers finds no tag for this player.
        if (player.getTag().getColore() != 0)
            values.put(GIOCATORE_KEY_TAG, player.getTag().getRGB());
        values.put(GIOCATORE_KEY_ICONA, player.getIcona().getTesto());
        values.put(GIOCATORE_KEY_ULTIMOTAVOLO, player.getUltimoTavolo());

        // The profile array must hold five entries; indexes 0 to 4 map to skills, hands, preflop,
        // postflop and showdowns.
        int[] profilo = player.getProfilo();
        values.put(GIOCATORE_KEY_SKILLS, profilo[0]);
        values.put(GIOCATORE_KEY_HANDS, profilo[1]);
        values.put(GIOCATORE_KEY_PREAGGR, profilo[2]);
        values.put(GIOCATORE_KEY_POSTAGGR, profilo[3]);
        values.put(GIOCATORE_KEY_SHOWDOWNS, profilo[4]);

        // Only the path is stored; the image file itself stays where it is.
        if(player.getPictureFile() != null)
            values.put(GIOCATORE_KEY_PICTURE, player.getPictureFile().getAbsolutePath());

        db.insert(GIOCATORE_TABLE, null, values);
    }

    public void deletePlayer(int idGiocatore)
    {
        // Deleting a player leaves tags and table notes untouched, because neither of those tables
        // references players.
        db.delete(GIOCATORE_TABLE, "id = ?", new String[]{String.valueOf(idGiocatore)});
    }

    public void updatePlayer(Giocatore player)
    {
        ContentValues values = new ContentValues();
        String[] note = player.getNote();

        values.put(GIOCATORE_KEY_NOME, player.getNome());
        values.put(GIOCATORE_KEY_NOTEGEN, note[0]);
        values.put(GIOCATORE_KEY_NOTEPRE, note[1]);
        values.put(GIOCATORE_KEY_NOTEPOST, note[2]);
        // Unlike insertPlayer, this writes an explicit NULL, so removing the tag from an existing
        // player clears the old colour.
        if (player.getTag().getColore() != 0)
            values.put(GIOCATORE_KEY_TAG, player.getTag().getRGB());
        else
            values.putNull(GIOCATORE_KEY_TAG);
        values.put(GIOCATORE_KEY_ICONA, player.getIcona().getTesto());
        values.put(GIOCATORE_KEY_ULTIMOTAVOLO, player.getUltimoTavolo());

        int[] profilo = player.getProfilo();
        values.put(GIOCATORE_KEY_SKILLS, profilo[0]);
        values.put(GIOCATORE_KEY_HANDS, profilo[1]);
        values.put(GIOCATORE_KEY_PREAGGR, profilo[2]);
        values.put(GIOCATORE_KEY_POSTAGGR, profilo[3]);
        values.put(GIOCATORE_KEY_SHOWDOWNS, profilo[4]);

        // The same applies to the picture: a player whose picture was removed gets NULL instead of
        // keeping the previous path.
        if(player.getPictureFile() != null)
            values.put(GIOCATORE_KEY_PICTURE, player.getPictureFile().getAbsolutePath());
        else
            values.putNull(GIOCATORE_KEY_PICTURE);

        // If no row has this player's id, nothing is written; upsertPlayer covers that case by
        // inserting instead.
        db.update(GIOCATORE_TABLE, values, GIOCATORE_KEY_ID + " = ?", new String[]{String.valueOf(player.getID())});
    }

    /**
     * Controlla nel database se un giocatore è già registrato
     */
    public boolean playerExistsInDB(int idGiocatore)
    {
        Cursor cursor = db.query(GIOCATORE_TABLE, null, GIOCATORE_KEY_ID + " = ?",
                new String[]{String.valueOf(idGiocatore)}, null, null, null);

        // A new cursor sits before the first row, so moveToNext returns true exactly when at least
        // one row matched.
        boolean res = cursor.moveToNext();

        cursor.close();

        return res;
    }

    public Giocatore[] getAllPlayers()
    {
        // Rebuilding every player costs one extra tag query per player, so N players need N+1
        // queries.
        Cursor cursor = db.query(GIOCATORE_TABLE, null, null, null, null, null, null);

        LinkedList<Giocatore> lista = new LinkedList<Giocatore>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            // New arrays are made for each row, so every player gets its own notes and profile
            // arrays.
            String[] note = new String[3];
            int[] profilo = new int[5];

            int id = cursor.getInt(cursor.getColumnIndex(GIOCATORE_KEY_ID));
            String nome = cursor.getString(cursor.getColumnIndex(GIOCATORE_KEY_NOME));
            note[0] = cursor.getString(cursor.getColumnIndex(GIOCATORE_KEY_NOTEGEN));
            note[1] = cursor.getString(cursor.getColumnIndex(GIOCATORE_KEY_NOTEPRE));
            note[2] = cursor.getString(cursor.getColumnIndex(GIOCATORE_KEY_NOTEPOST));

            Icona icona = Icona.getIcona(cursor.getString(cursor.getColumnIndex(GIOCATORE_KEY_ICONA)));
            // The chip count is not stored in the table, so every loaded player starts with 0.
            int chips = 0;
            String ultimoTavolo = cursor.getString(cursor.getColumnIndex(GIOCATORE_KEY_ULTIMOTAVOLO));

            profilo[0] = cursor.getInt(cursor.getColumnIndex(GIOCATORE_KEY_SKILLS));
            profilo[1] = cursor.getInt(cursor.getColumnIndex(GIOCATORE_KEY_HANDS));
            profilo[2] = cursor.getInt(cursor.getColumnIndex(GIOCATORE_KEY_PREAGGR));
            profilo[3] = cursor.getInt(cursor.getColumnIndex(GIOCATORE_KEY_POSTAGGR));
            profilo[4] = cursor.getInt(cursor.getColumnIndex(GIOCATORE_KEY_SHOWDOWNS));

            // getString returns null for a NULL column, which gives a player with no picture.
            String picturePath = cursor.getString(cursor.getColumnIndex(GIOCATORE_KEY_PICTURE));
            File pictureFile = null;
            if(picturePath != null)
                pictureFile = new File(picturePath);

            Tag tag;

            Cursor cursorTag = db.rawQuery(SQL_GETTAG_GIOCATORE, new String[]{String.valueOf(id)});
            // A count of 0 means either the tag column is NULL or its colour has no row in tag;
            // both cases load as the "no tag" entry.
            if (cursorTag.getCount() != 0)
            {
                // Moves from before-first onto the only expected row; the colour is the tag
                // primary key, so at most one row can match.
                cursorTag.moveToNext();
                String colore = cursorTag.getString(cursorTag.getColumnIndex(TAG_KEY_COLORE));
                String nomeTag = cursorTag.getString(cursorTag.getColumnIndex(TAG_KEY_NOME));
                tag = new Tag(nomeTag, Color.parseColor(colore), colore);
            } else
                tag = Tag.NESSUNA_TAG;

            cursorTag.close();

            Giocatore g = new Giocatore(nome, note, tag, icona, chips, ultimoTavolo, pictureFile);
            // The id is set after construction because the constructor does not take it; this way
            // the loaded player keeps its database id.
            g.setID(id);
            g.setProfilo(profilo);
            lista.add(g);

            cursor.moveToNext();
        }

        cursor.close();

        return lista.toArray(new Giocatore[lista.size()]);
    }

    /**
     * Loads every table note and parses lastMod back into a Date, trying two patterns in turn.
     */
    public TableNote[] getAllNotes()
    {
        Cursor cursor = db.query(NOTE_TABLE, null, null, null, null, null, null);

        LinkedList<TableNote> lista = new LinkedList<TableNote>();
        Date data = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String nota = cursor.getString(cursor.getColumnIndex(NOTE_KEY_NOTA));
            String nomeTav = cursor.getString(cursor.getColumnIndex(NOTE_KEY_NOMETAVOLO));
            int idTav = cursor.getInt(cursor.getColumnIndex(NOTE_KEY_IDTAVOLO));
            String sDate = cursor.getString(cursor.getColumnIndex(NOTE_KEY_LASTMOD));
            try
            {
                // First tries the current pattern, the one inserisciNota and modificaNota write.
                data = format.parse(sDate);
            } catch (ParseException e)
            {
                /*
                 * Se la data non è nel formato attuale si prova a fare il parse
                 * secondo il vecchio formato
                 */
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                // The fallback pattern spells the month as text (MMM), which is parsed with the
                // default locale.
                try
                {
                    data = formatter.parse(sDate);
                } catch (ParseException e1)
                {
                    // When both patterns fail, only a log line is written and the loop goes on to
                    // the next row.
                    Log.e("Parse exception", "An error occured while parsing date.");
                }
            }

            // Columns added by an upgrade default to 0, so notes saved before the upgrade read
            // back with 0.0.
            double buyin = cursor.getDouble(cursor.getColumnIndex(NOTE_KEY_BUYIN));
            double winloss = cursor.getDouble(cursor.getColumnIndex(NOTE_KEY_WINLOSS));
            double tips = cursor.getDouble(cursor.getColumnIndex(NOTE_KEY_TIPS));

            lista.add(new TableNote(nota, idTav, nomeTav, data, buyin, winloss, tips));
            cursor.moveToNext();
        }

        cursor.close();

        return lista.toArray(new TableNote[lista.size()]);
    }

    public void inserisciNota(TableNote nota)
    {
        ContentValues values = new ContentValues();
        values.put(NOTE_KEY_IDTAVOLO, nota.getTableId());
        values.put(NOTE_KEY_NOMETAVOLO, nota.getTableName());
        values.put(NOTE_KEY_NOTA, nota.getNote());
        // Saved as text in the current pattern, so getAllNotes parses it without needing the
        // fallback.
        String data = format.format(nota.getCreationDate());
        values.put(NOTE_KEY_LASTMOD, data);
        values.put(NOTE_KEY_BUYIN, nota.getBuyin());
        values.put(NOTE_KEY_WINLOSS, nota.getWinloss());
        values.put(NOTE_KEY_TIPS, nota.getTips());

        try
        {
            // insertOrThrow turns a duplicate id into an exception, which is what lets the catch
            // below detect the clash.
            db.insertOrThrow(NOTE_TABLE, null, values);
        } catch (SQLiteConstraintException e)
        {
            // In caso di id duplicato si riprova con l'id successivo
            values.put(NOTE_KEY_IDTAVOLO, values.getAsInteger(NOTE_KEY_IDTAVOLO) + 1);
            // Example: if id 7 is taken, the note is stored as 7 + 1 = 8. Only one retry is made;
            // a further clash makes insert return -1 rather than throw. The TableNote object keeps
            // its original id.
            db.insert(NOTE_TABLE, null, values);
        }
    }

    public void modificaNota(TableNote nota)
    {
        ContentValues values = new ContentValues();
        values.put(NOTE_KEY_IDTAVOLO, nota.getTableId());
        values.put(NOTE_KEY_NOMETAVOLO, nota.getTableName());
        values.put(NOTE_KEY_NOTA, nota.getNote());
        String data = format.format(nota.getCreationDate());
        values.put(NOTE_KEY_LASTMOD, data);
        values.put(NOTE_KEY_BUYIN, nota.getBuyin());
        values.put(NOTE_KEY_WINLOSS, nota.getWinloss());
        values.put(NOTE_KEY_TIPS, nota.getTips());

        // The id in values equals the one in the WHERE clause, so the key never changes; when no
        // row has that id, nothing is written.
        db.update(NOTE_TABLE, values, NOTE_KEY_IDTAVOLO + " = ?",
                new String[]{String.valueOf(nota.getTableId())});
    }

    public void eliminaNota(TableNote nota)
    {
        // Removes at most one row, because the id is the primary key.
        db.delete(NOTE_TABLE, NOTE_KEY_IDTAVOLO + " = ?", new String[]{String.valueOf(nota.getTableId())});
    }

    /**
     * Controlla nel database se una note è già registrata
     */
    public boolean tableNoteExistsInDB(int idTabOrig)
    {
        Cursor cursor = db.query(NOTE_TABLE, null, NOTE_KEY_IDTAVOLO + " = ?",
                new String[]{String.valueOf(idTabOrig)}, null, null, null);

        // Same before-first cursor rule as in playerExistsInDB.
        boolean res = cursor.moveToNext();

        cursor.close();

        return res;
    }

    /**
     * Restituisce l'id più alto tra i giocatori presenti nel database.
     */
    public int getContIdGiocatori()
    {
        // MAX always returns one row, so moveToNext succeeds even on an empty table; there the
        // value is NULL, and getInt reads that NULL.
        Cursor cursor = db.rawQuery("SELECT MAX(" + GIOCATORE_KEY_ID + ") FROM " + GIOCATORE_TABLE,
                null);
        cursor.moveToNext();
        int r = cursor.getInt(0);
        cursor.close();
        return r;
    }

    /**
     * Restituisce l'id più alto tra le note presenti nel database.
     */
    public int getContIdTavoli()
    {
        // Same single-row MAX query as for players, here over note ids.
        Cursor cursor = db.rawQuery("SELECT MAX(" + NOTE_KEY_IDTAVOLO + ") FROM " + NOTE_TABLE,
                null);
        cursor.moveToNext();
        int r = cursor.getInt(0);
        cursor.close();
        return r;
    }

    /**
     * Owns creating and migrating the schema; SQLiteOpenHelper calls onCreate or onUpgrade from
     * inside getWritableDatabase.
     */
    private class DBHelper extends SQLiteOpenHelper
    {

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.w("Poker Notes Live", "Creating databse.");
            // Statements run in order: the tag table first, because the player table references
            // it, then the seed rows once tag exists. Errors are printed, not rethrown.
            try
            {
                db.execSQL(SQL_CREATETABLE_TAG);
                db.execSQL(SQL_CREATETABLE_GIOCATORE);
                db.execSQL(SQL_CREATETABLE_NOTETAVOLO);
                // Seven default tags, each with its own colour key.
                db.execSQL(SQL_INSERT_TAGS1);
                db.execSQL(SQL_INSERT_TAGS2);
                db.execSQL(SQL_INSERT_TAGS3);
                db.execSQL(SQL_INSERT_TAGS4);
                db.execSQL(SQL_INSERT_TAGS5);
                db.execSQL(SQL_INSERT_TAGS6);
                db.execSQL(SQL_INSERT_TAGS7);
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Only upward version changes are handled; in any other case nothing runs.
            if (newVersion > oldVersion)
            {
                Log.d("Poker Notes Live", "updating database");
                // Exactly one branch runs, chosen by the stored version; the steps are not chained
                // from one version to the next.
                if (oldVersion == 1)
                {
                    // The note table is created here with its full current definition, which
                    // already includes buyin, winloss and tips, so this branch needs no
                    // money-column ALTERs.
                    db.execSQL(SQL_CREATETABLE_NOTETAVOLO);
                    db.execSQL(SQL_ADDCOLUMN_SKILLS);
                    db.execSQL(SQL_ADDCOLUMN_HANDS);
                    db.execSQL(SQL_ADDCOLUMN_PREAGGR);
                    db.execSQL(SQL_ADDCOLUMN_POSTAGGR);
                    db.execSQL(SQL_ADDCOLUMN_SHOWDOWNS);
                    db.execSQL(SQL_ADDCOLUMN_PICTURE);
                }
                else if(oldVersion == 2)
                {
                    // In this branch the note table already exists, so its three money columns are
                    // added first, followed by the player columns.
                    db.execSQL(SQL_ADDCOLUMN_BUYIN);
                    db.execSQL(SQL_ADDCOLUMN_WINLOSS);
                    db.execSQL(SQL_ADDCOLUMN_TIPS);
                    db.execSQL(SQL_ADDCOLUMN_SKILLS);
                    db.execSQL(SQL_ADDCOLUMN_HANDS);
                    db.execSQL(SQL_ADDCOLUMN_PREAGGR);
                    db.execSQL(SQL_ADDCOLUMN_POSTAGGR);
                    db.execSQL(SQL_ADDCOLUMN_SHOWDOWNS);
                    db.execSQL(SQL_ADDCOLUMN_PICTURE);
                }
                else if(oldVersion == 3)
                {
                    // From version 3 only the picture column is added.
                    db.execSQL(SQL_ADDCOLUMN_PICTURE);
                }
            }

        }
    }
}
