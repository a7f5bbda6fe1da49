package com.soldetia.desktop.offline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.rocksdb.Options;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

/**
 * Banco local embutido (RocksDB) usado pelo modo offline do PDV. Um banco por
 * estabelecimento/tenant, no diretório do usuário.
 * <p>
 * Primitivas deliberadamente mínimas (put/get/delete por chave + varrer por
 * prefixo) — a camada de domínio ({@link Outbox}, {@link CacheProdutos}) monta
 * em cima delas.
 *
 * <p><b>Concorrência:</b> a mesma instância pode ser usada por threads diferentes
 * ao mesmo tempo, e o ponteiro nativo do RocksDB não pode ser usado depois de
 * fechado. Por isso toda operação pega um {@code ReadLock} e confere se o banco
 * já foi fechado antes de encostar no ponteiro nativo; {@link #close()} pega o
 * {@code WriteLock} antes de fechar, então espera qualquer operação em andamento
 * terminar e bloqueia a próxima de entrar.
 */
public final class LocalStore implements AutoCloseable {

    private final RocksDB db;
    private final ReadWriteLock trava = new ReentrantReadWriteLock();
    /**
     * This is read and written only while holding trava, so the lock also makes the value visible
     * across threads.
     */
    private boolean fechado = false;

    private LocalStore(RocksDB db) {
        this.db = db;
    }

    public static LocalStore abrir(String tenantSlug) throws RocksDBException {
        Path dir = diretorio(tenantSlug);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new RocksDBException("Não foi possível criar o diretório local " + dir + ": " + e.getMessage());
        }
        // The first open for a tenant creates the database instead of failing.
        Options opcoes = new Options().setCreateIfMissing(true);
        return new LocalStore(RocksDB.open(opcoes, dir.toString()));
    }

    public static Path diretorio(String tenantSlug) {
        // tenantSlug is used as a directory name as it stands. Each slug gets its own database.
        return Path.of(System.getProperty("user.home"), ".automax", "offline", tenantSlug);
    }

    /** Roda `operacao` segurando o ReadLock e abortando (sem encostar no ponteiro nativo) se o banco já foi fechado. */
    private <T> T comBancoAberto(Supplier<T> operacao) {
        trava.readLock().lock();
        try {
            // The check runs under the read lock, so close cannot run between the check and the
            // native call.
            if (fechado) throw new IllegalStateException("Banco local já foi fechado.");
            return operacao.get();
        } finally {
            trava.readLock().unlock();
        }
    }

    public void put(String chave, byte[] valor) {
        comBancoAberto(() -> {
            try {
                // Keys are stored as UTF-8 bytes, the same encoding varrerPrefixo uses to match
                // and decode them.
                db.put(chave.getBytes(StandardCharsets.UTF_8), valor);
            } catch (RocksDBException e) {
                throw new IllegalStateException("Falha ao gravar no banco local (chave " + chave + ").", e);
            }
            return null;
        });
    }

    public byte[] get(String chave) {
        return comBancoAberto(() -> {
            try {
                return db.get(chave.getBytes(StandardCharsets.UTF_8));
            } catch (RocksDBException e) {
                throw new IllegalStateException("Falha ao ler do banco local (chave " + chave + ").", e);
            }
        });
    }

    public void delete(String chave) {
        comBancoAberto(() -> {
            try {
                db.delete(chave.getBytes(StandardCharsets.UTF_8));
            } catch (RocksDBException e) {
                throw new IllegalStateException("Falha ao apagar do banco local (chave " + chave + ").", e);
            }
            return null;
        });
    }

    /**
     * Todas as entradas cuja chave começa com {@code prefixo}, em ordem lexicográfica da chave.
     * Como RocksDB ordena as chaves em bytes (UTF-8), a ordem só coincide com a ordem numérica
     * quando os sufixos são numéricos de largura fixa (como em {@link Outbox}).
     */
    public List<Map.Entry<String, byte[]>> varrerPrefixo(String prefixo) {
        return comBancoAberto(() -> {
            List<Map.Entry<String, byte[]>> resultado = new ArrayList<>();
            byte[] prefixoBytes = prefixo.getBytes(StandardCharsets.UTF_8);
            // ReadOptions and the iterator hold native resources. They are released here, before
            // comBancoAberto drops the read lock.
            try (ReadOptions ro = new ReadOptions(); RocksIterator it = db.newIterator(ro)) {
                // seek lands on the first key at or after the prefix. Keys sharing a prefix are
                // contiguous in byte order, so the first non-matching key ends the scan.
                for (it.seek(prefixoBytes); it.isValid(); it.next()) {
                    String chave = new String(it.key(), StandardCharsets.UTF_8);
                    if (!chave.startsWith(prefixo)) break;
                    // Results are collected into a list so the caller can iterate after the lock
                    // is released.
                    resultado.add(new AbstractMap.SimpleEntry<>(chave, it.value()));
                }
            }
            return resultado;
        });
    }

    /** Idempotente — fechar mais de uma vez não causa erro. */
    @Override
    public void close() {
        trava.writeLock().lock();
        try {
            // A repeated close returns here without touching the already closed native handle.
            if (fechado) return;
            fechado = true;
            db.close();
        } finally {
            trava.writeLock().unlock();
        }
    }
}
