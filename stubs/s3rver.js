// Local S3 server for tests and runs: the npm package s3rver (3.x), started with its own command
// line options, with two changes that make it keep keys as Amazon S3 does:
// - its file store makes each "/" of a key a folder, so a key that begins with "/" (as every key
//   of the S3 store in the aldetec module does) loses that "/" in bucket listings; here a key is kept as
//   one file name ("/" written "&2f", "&" written "&26");
// - it reads the x-amz-copy-source header with decodeURI, which leaves "%2F" and "%3A" encoded, so
//   a copy of a key holding "/" or ":" finds no object; here the header is fully decoded first.
// Usage: NODE_PATH=<npm prefix>/node_modules node stubs/s3rver.js <s3rver options>
'use strict';

const FilesystemStore = require('s3rver/lib/stores/filesystem');
const objectController = require('s3rver/lib/controllers/object');

FilesystemStore.encodeKeyPath = key =>
  key.replace(/[&/]/g, ch => '&' + Buffer.from(ch, 'utf8').toString('hex'));
FilesystemStore.decodeKeyPath = keyPath =>
  keyPath.replace(/&../g, ent => Buffer.from(ent.slice(1), 'hex').toString());

const putObjectCopy = objectController.putObjectCopy;
objectController.putObjectCopy = ctx => {
  ctx.headers['x-amz-copy-source'] = encodeURI(decodeURIComponent(ctx.headers['x-amz-copy-source']));
  return putObjectCopy(ctx);
};

require('s3rver/bin/s3rver.js');
