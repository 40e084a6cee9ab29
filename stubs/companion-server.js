// Stand-in for the companion server, this product's backend, which can't be had here. It does what
// MessageListenService needs of it on 127.0.0.1, and prints a line for each thing it does:
//   socket.io at /socket.io/: accepts a socket whose handshake auth carries the token and an ES256
//     proof (header.payload.signature, typ obdatec-pop) that verifies with the JWK; refuses others.
//   GET /api/friends: the friends file's JSON array, for "Authorization: Bearer <token>" and a
//     valid x-pop proof; 401 otherwise.
//   POST /emit {"event": .., "data": ..}: sends that event to every connected socket and answers
//     {"sockets": how many got it}.
// node stubs/companion-server.js --port 0 --token <token> --jwk <file> --friends <file>
// The JWK file (the app's getCompanionPublicKeyJwk()) and the friends file are read at each use.
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const { parseArgs } = require('util');
const { Server } = require('socket.io');

const { values: options } = parseArgs({
    options: { port: { type: 'string' }, token: { type: 'string' }, jwk: { type: 'string' }, friends: { type: 'string' } },
});

function validProof(proof) {
    const parts = String(proof).split('.');
    if (parts.length !== 3) return false;
    try {
        const publicKey = crypto.createPublicKey({ key: JSON.parse(fs.readFileSync(options.jwk)), format: 'jwk' });
        const header = JSON.parse(Buffer.from(parts[0], 'base64url'));
        return header.alg === 'ES256' && header.typ === 'obdatec-pop' && crypto.verify('sha256',
            Buffer.from(parts[0] + '.' + parts[1]), { key: publicKey, dsaEncoding: 'ieee-p1363' },
            Buffer.from(parts[2], 'base64url'));
    } catch (e) {
        return false;
    }
}

const server = http.createServer((req, res) => {
    if (req.method === 'GET' && req.url === '/api/friends') {
        const allowed = req.headers.authorization === 'Bearer ' + options.token && validProof(req.headers['x-pop']);
        console.log('GET /api/friends ' + (allowed ? 200 : 401));
        res.writeHead(allowed ? 200 : 401, { 'Content-Type': 'application/json' });
        res.end(allowed ? fs.readFileSync(options.friends) : '{"error":"unauthorized"}');
    } else if (req.method === 'POST' && req.url === '/emit') {
        let body = '';
        req.on('data', (chunk) => body += chunk);
        req.on('end', () => {
            const { event, data } = JSON.parse(body);
            io.emit(event, data);
            const sockets = io.of('/').sockets.size;
            console.log('emit ' + event + ' to ' + sockets);
            res.writeHead(200, { 'Content-Type': 'application/json' });
            res.end(JSON.stringify({ sockets }));
        });
    } else {
        res.writeHead(404);
        res.end();
    }
});

const io = new Server(server, { path: '/socket.io/' });
io.use((socket, next) => {
    const auth = socket.handshake.auth;
    const accepted = auth.token === options.token && validProof(auth.proof);
    console.log(accepted ? 'connect' : 'refuse');
    next(accepted ? undefined : new Error('unauthorized'));
});
io.on('connection', (socket) => socket.on('disconnect', () => console.log('disconnect')));

server.listen(Number(options.port), '127.0.0.1', () => console.log('listening on ' + server.address().port));
