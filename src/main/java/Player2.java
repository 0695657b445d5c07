/*
 * Keeps one side's pieces as indexes into the shared board's units array and stores them in save
 * data. updateAll, countActive and save walk only the first count ids, which collectPieces or load
 * fill in. save writes the number of active units and then each of those units. load expects that
 * number, then an id byte before each unit's own data, and keeps only those units.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Player2 {
    public byte[] pieceIds;
    public int count;
    public int cursor;
    public short turnPhase;
    public byte[] ownedBy;
    private int owner;
    public static GameScreen board;

    public void onNewTurn() {
    }

    public void onEnd() {
    }

    public void updateAll() {
        for (int i = this.count - 1; i >= 0; i--) {
            board.units[this.pieceIds[i]].recover();
        }
    }

    public void onMove(Player3 defender, Player3 attacker) {
    }

    public Player2(int owner) {
        this.owner = owner;
        // There is room for 26 ids, so a side may own at most 26 of the 40 units that
        // collectPieces scans.
        this.pieceIds = new byte[26];
        this.turnPhase = 10;
        board = GameScreen.instance;
        this.ownedBy = new byte[3];
        // Only its own side starts out allied. For example, a unit with stats[3] = 2 counts for
        // side 1 only when actors[2].ownedBy[1] is 1.
        this.ownedBy[this.owner] = 1;
    }

    public void collectPieces() {
        this.count = 0;
        for (int i = 39; i >= 0; i--) {
            if (board.units[i].stats[3] == this.owner) {
                this.pieceIds[this.count++] = (byte) i;
            }
        }
    }

    public final boolean belongsTo(Player3 u) {
        if (board.actors[u.stats[3]].ownedBy[this.owner] == 1) {
            return true;
        }
        return false;
    }

    public final int countActive() {
        int count = 0;
        for (int i = this.count - 1; i >= 0; i--) {
            if (board.units[this.pieceIds[i]].isActive()) {
                count++;
            }
        }
        return count;
    }

    public void save(DataOutputStream dos) {
        int i = 0;
        Player3 u = null;
        try {
            dos.writeByte(countActive());
            i = this.count - 1;
            while (i >= 0) {
                u = board.units[this.pieceIds[i]];
                if (u.isActive()) {
                    u.save(dos);
                }
                i--;
            }
        } catch (Exception e) {
        }
    }

    public void load(DataInputStream dis, boolean fullSave) {
        try {
            this.count = dis.readByte();
            for (int i = this.count - 1; i >= 0; i--) {
                byte id = dis.readByte();
                board.units[id].load(dis, id, fullSave);
                this.pieceIds[i] = id;
            }
        } catch (Exception e) {
        }
    }
}
