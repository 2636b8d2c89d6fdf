package client;

import capsules.CapsuleSpecification;
import capsules.CapsuleState;

import communication.Connection;
import communication.ConnectionException;

import server.ServerState;

/**
 * <p>Esta classe representa o rARC Servidor, deste modo, o Client poderá refazer a sua ligação entre servidor com possível imunização de problemas.</p>
 * 
 */
public class RarcServer {

    private Connection conn;

    /**
     *Construtor do servidor
     * @param conn Conexão de alta segurança
     * @throws ConnectionException problemas de ligação
     */
    public RarcServer(Connection conn) throws ConnectionException {
        this.conn = conn;
    }

    /**
     * <p>Este método faz o envio do identificador para possível autenticação.</p>
     * @param identifier identificador de acesso ao servidor
     * @return tentativa de acesso ao servidor
     * @throws ConnectionException problemas de ligação
     */
    public boolean login(Identifier identifier) throws ConnectionException {
        // Sends operation then identifier, flushed together; the server answers with one boolean.
        conn.send(Operation.LOGIN); //send identification (login info)
        conn.send(identifier); //send identifier
        conn.flush();

        return conn.receiveBoolean();
    }

    /**
     * <p>Para desconectar-se do servidor quer-se apenas fazer um logout para este poder começar a executar operações com um novo acesso.
     * @throws ConnectionException problemas de ligação
     */
    public void logout() throws ConnectionException {
        conn.send(Operation.LOGOUT); // send logout

        conn.flush();
    }

    /**
     * <p>Obtém o estado do servidor está em Recovery ou no processo de Replication.</p>
     * @return estado do servidor
     * @throws ConnectionException problemas de ligação
     */
    public ServerState getState() throws ConnectionException {
        conn.send(Operation.VERIFY_STATE_SERVER); // ask server state
        conn.flush();

        // The cast assumes the server replies with a ServerState; any other object throws
        // ClassCastException.
        return (ServerState) conn.receiveObject();
    }

    /**
     * <p>Envia ao servidor o espaço oferecido por este cliente.</p>
     *
     * <p>Não existe confirmação tanto do Server, como do Client se a informação foi ou não lida com sucesso.</p>
     * @param offeredSpace espaço oferecido pelo cliente
     * @throws ConnectionException problemas de ligação
     */
    public void sendOfferedSpace(long offeredSpace) throws ConnectionException {
        conn.send(Operation.SEND_OFFERED_SPACE); // send offered space

        // No reply is read, so the next request's reply must not be confused with one for this
        // message.
        conn.send(offeredSpace); // send offered space (long)

        conn.flush();
    }

    /**
     * <p>O servidor envia especificações sobre uma capsula.</p>
     * @return especificações de uma capsula
     * @throws ConnectionException problemas de ligação
     */
    public CapsuleSpecification getCapsuleSpecification() throws ConnectionException {
        conn.send(Operation.ASK_CAPSULE_SPECIFICATION); // ask capsule specification
        conn.flush();

        // The cast assumes the reply is a CapsuleSpecification.
        return (CapsuleSpecification) conn.receiveObject();
    }

    /**
     * <p>Envia as especificações de uma capsula ao servidor para saber em qual estado se encontra no sistema servidor.
     * Este estado pode ser correcto, incompleto ou inválido</p>
     * @param capsuleSpecification especificação de acesso à capsula
     * @return estado da capsula, ou seja, correcta, incompleta ou invalida.
     * @throws ConnectionException problemas de ligação
     */
    public CapsuleState getCapsuleState(CapsuleSpecification capsuleSpecification) throws ConnectionException {
        conn.send(Operation.VERIFY_STATE_CAPSULE); // send verify capsule

        conn.send(capsuleSpecification); // send capsule specification

        conn.flush();

        // Returns whatever state object the server sends back; the client does not check it.
        return (CapsuleState) conn.receiveObject();
    }

    /**
     * <p>Descarrega uma capsula (ou parte dela) existente no sistema servidor.</p>
     * @param nameCapsule nome da capsula
     * @param offset posição diferencial do ponteiro até ao início do ficheiro
     * @throws ConnectionException problemas de ligação
     */
    public void downloadCapsule(String nameCapsule, long offset) throws ConnectionException {
        // Only sends the request; the bytes must then be read with getCapsuleBytes.
        conn.send(Operation.DOWNLOAD_CAPSULE); //send that want to download capsule

        conn.send(nameCapsule); // send name of the capsule

        conn.send(offset); // send offset

        conn.flush();
    }

    /**
     * <p>Ler os bytes transferidos pelo descarregamento desta capsula diversas vezes.</p>
     * @param buffer vector de bytes a preencher
     * @return número de bytes recebidos informação capsula
     * @throws ConnectionException problemas de ligação
     */
    public int getCapsuleBytes(byte[] buffer) throws ConnectionException {

        // Returns the count that receiveBytes reports; callers use only that many bytes of the
        // buffer.
        return conn.receiveBytes(buffer);
    }

    /**
     * <p>Verifica junto do servidor se o upload desta capsula pode ser feito.</p>
     * @param nameCapsule nome da capsula
     * @return disponibilidade da máquina carregar um novo ficheiro de capsula
     * @throws ConnectionException problemas de ligação
     */
    public boolean verifyUploadCapsule(String nameCapsule) throws ConnectionException {
        conn.send(Operation.VERIFY_UPLOAD_CAPSULE); // send verify uplaod capsule

        conn.send(nameCapsule); // send name capsule

        conn.flush();

        // Callers in this code request uploadCapsule only after this returns true.
        return conn.receiveBoolean();
    }

    /**
     * <p>Informa ao servidor a sua vontade de fazer Upload de uma capsula.</p>
     * <p>O servidor responde com o offset a partir do qual o cliente deve enviar os bytes.</p> 
     * @param nameCapsule nome da capsula
     * @return offset definido pelo servidor
     * @throws ConnectionException problemas de ligação
     */
    public long uploadCapsule(String nameCapsule) throws ConnectionException {
        conn.send(Operation.UPLOAD_CAPSULE); // send "upload capsule";

        conn.send(nameCapsule); // send name capsule

        conn.flush();

        // The returned offset is where the client starts reading the local file for upload.
        return conn.receiveLong();
    }

    /**
     * <p>Envia os bytes referentes a uma capsula para o servidor, consoante as definições de transferência.</p>
     * @param buffer vector de bytes a enviar
     * @param init posição inicial no vector
     * @param length tamanho da informação
     * @throws ConnectionException problemas de ligação
     */
    public void sendCapsuleBytes(byte[] buffer, int init, int length) throws ConnectionException {
        // Raw capsule bytes with no operation header; valid only right after uploadCapsule.
        conn.send(buffer,init,length);
    }

}
